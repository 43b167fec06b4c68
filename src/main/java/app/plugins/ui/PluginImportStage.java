package app.plugins.ui;

import app.core.common.AppDirectories;
import app.frames.Messages;
import app.plugins.event.PluginContext;
import app.plugins.event.PluginRegistry;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONObject;

/**
 * The window that imports a plugin: a folder or a .zip archive holding the entry file
 * plugin.json (at its top or in its single top folder). The plugin is copied to
 * plugins/&lt;plugin id&gt;/ and registered, so its events show in the flow editor's catalog.
 */
public class PluginImportStage extends Stage {

    private final Label status = new Label();

    public PluginImportStage(Stage owner) {
        initOwner(owner);
        // Window-modal: the owner window is blocked while this window is open.
        initModality(Modality.WINDOW_MODAL);
        setTitle(Messages.getString("PluginImport.title"));
        Button folder = new Button(Messages.getString("PluginImport.choose_folder"));
        folder.setOnAction(e -> {
            File f = new DirectoryChooser().showDialog(this);
            if (f != null) {
                importAndReport(f);
            }
        });
        Button archive = new Button(Messages.getString("PluginImport.choose_archive"));
        archive.setOnAction(e -> {
            FileChooser chooser = new FileChooser();
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("ZIP", "*.zip"));
            File f = chooser.showOpenDialog(this);
            if (f != null) {
                importAndReport(f);
            }
        });
        Button close = new Button(Messages.getString("General_close"));
        close.setOnAction(e -> hide());
        status.setWrapText(true);
        VBox root = new VBox(12, new Label(Messages.getString("PluginImport.explanation")), new HBox(10, folder, archive), status, close);
        root.setPadding(new Insets(16));
        root.getStylesheets().add("dialogs.css");
        setScene(new Scene(root, 480, 220));
    }

    private void importAndReport(File source) {
        try {
            // Runs on the JavaFX thread, so the window waits until the unzip and copy are done.
            PluginContext plugin = importPlugin(source);
            status.setText(Messages.getString("PluginImport.done", plugin.getName()));
        } catch (IOException | RuntimeException e) {
            status.setText(Messages.getString("PluginImport.failed", e.getMessage()));
        }
    }

    /**
     * Copies the plugin folder or archive into the plugins folder and registers it.
     *
     * @throws IOException when the entry file is missing or unreadable, or the copy fails
     */
    public static PluginContext importPlugin(File source) throws IOException {
        Path temp = null;
        try {
            Path root = source.toPath();
            // Any regular file is treated as a zip archive; a folder is read where it is.
            if (source.isFile()) {
                // The archive is unpacked into a temporary folder, which the finally block removes
                // even when the import fails.
                temp = Files.createTempDirectory("plugin");
                unzip(source, temp);
                root = temp;
            }
            // The entry file may sit at the top or inside exactly one top folder, as archives
            // often wrap their content in one.
            root = findRoot(root);
            String id = new JSONObject(Files.readString(root.resolve(PluginRegistry.ENTRY_FILE), StandardCharsets.UTF_8)).getString("id");
            // The folder name is the id with every character other than letters, digits, '.', '_'
            // and '-' replaced by '_'. For example, "my plugin/1" becomes "my_plugin_1", so
            // different ids can share one folder.
            Path target = new File(AppDirectories.getPluginsFolder(), id.replaceAll("[^A-Za-z0-9._-]", "_")).toPath();
            // An existing folder of that name is removed first, so no files of the earlier plugin
            // remain.
            delete(target);
            copy(root, target);
            // Registering replaces a loaded plugin with the same id in the registry.
            PluginContext plugin = PluginRegistry.getInstance().register(target.toFile());
            if (plugin == null) {
                throw new IOException("the plugin's " + PluginRegistry.ENTRY_FILE + " cannot be read (see the log)");
            }
            return plugin;
        } finally {
            if (temp != null) {
                delete(temp);
            }
        }
    }

    /** The folder holding the entry file: the given one or its single sub-folder. */
    private static Path findRoot(Path dir) throws IOException {
        // The given folder is used when it holds the entry file itself.
        if (Files.isRegularFile(dir.resolve(PluginRegistry.ENTRY_FILE))) {
            return dir;
        }
        try (Stream<Path> s = Files.list(dir)) {
            // Only folders count here; loose files beside the single folder do not prevent a
            // match.
            Path[] subs = s.filter(Files::isDirectory).toArray(Path[]::new);
            if (subs.length == 1 && Files.isRegularFile(subs[0].resolve(PluginRegistry.ENTRY_FILE))) {
                return subs[0];
            }
        }
        throw new IOException("no " + PluginRegistry.ENTRY_FILE + " found");
    }

    private static void unzip(File zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                // Normalising and then checking the prefix rejects entries such as "../x", which
                // would write outside the target folder.
                Path p = to.resolve(e.getName()).normalize();
                if (!p.startsWith(to)) {
                    throw new IOException("bad entry " + e.getName());
                }
                if (e.isDirectory()) {
                    Files.createDirectories(p);
                } else {
                    // An archive may list a file before its folder, so the parent folders are
                    // created for each file.
                    Files.createDirectories(p.getParent());
                    // Copies only the current entry's bytes, because the stream ends at the end of
                    // the entry.
                    Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            // Files.walk gives a folder before its contents, so each folder exists before its
            // files are copied into it.
            for (Path p : (Iterable<Path>) s::iterator) {
                // The relative path is resolved from its string, so this also works when the two
                // paths belong to different file system providers.
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(t);
                } else {
                    Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each folder is already empty
            // when it is deleted.
            for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }
}
