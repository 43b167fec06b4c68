package app.http;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class AppSettingsTest {

    @Test
    void valuesAreSavedToSettingsFileWithDefaultsForMissingOrBadOnes() throws Exception {
        AppSettings s = AppSettings.get();
        s.setDouble("FlowEditorWidth", 1234.0);
        s.setString("usedNetworkInterface", "eth0 - 10.0.0.2");
        Properties p = new Properties();
        // Reads the file straight from disk, so setDouble must already have written it there, not
        // only kept it in memory.
        try (InputStream in = new FileInputStream(new File(System.getProperty("user.home") + "/.app/settings.properties"))) {
            p.load(in);
        }
        assertEquals("1234.0", p.getProperty("FlowEditorWidth"));
        assertEquals(1234.0, AppSettings.getInstance().getDouble("FlowEditorWidth", 1));
        assertFalse(s.getBoolean("enabledLegacySettings", false));
        s.setString("badDouble", "x");
        // A stored value that does not parse as a double yields the given default, 7.0.
        assertEquals(7.0, s.getDouble("badDouble", 7.0));
        assertEquals("fallback", s.getString("neverSet", "fallback"));
        s.setString("usedNetworkInterface", null);
    }
}
