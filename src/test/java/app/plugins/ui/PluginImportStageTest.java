package app.plugins.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.common.AppDirectories;
import app.core.editor.actions.ActionCatalog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginImportStageTest {

    @Test
    void archiveIsCopiedToPluginsAndItsEventsRegistered(@TempDir Path dir) throws Exception {
        File zip = dir.resolve("p.zip").toFile();
        String json = "{\"id\":\"zip.plugin\",\"name\":\"Zipped\",\"events\":[{\"name\":\"Zip ping\",\"id\":\"zp\","
                + "\"format\":\"Zip ping\",\"type\":\"execute\",\"valueType\":\"none\",\"valueStateId\":\"s\"}]}";
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            out.putNextEntry(new ZipEntry("zipped/plugin.json"));
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("Zipped", PluginImportStage.importPlugin(zip).getName());
        // The install folder is named by the plugin id from plugin.json, not by the archive's top
        // folder "zipped".
        assertTrue(new File(AppDirectories.getPluginsFolder(), "zip.plugin/plugin.json").isFile());
        // The event is found by its lower-cased name, while the file names it "Zip ping".
        assertEquals(1, ActionCatalog.find(ActionCatalog.CATEGORY_EVENTS, "zip ping").list().size());

        Files.createDirectories(dir.resolve("empty"));
        assertThrows(IOException.class, () -> PluginImportStage.importPlugin(dir.resolve("empty").toFile()));
    }
}
