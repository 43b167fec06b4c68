package app.core.utilities;

import app.core.common.AppDirectories;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class PrefTest {

    private static Properties stored() throws Exception {
        Properties p = new Properties();
        // Reads the file directly to prove each set is written at once, not only kept in memory.
        try (InputStream in = new FileInputStream(new File(System.getProperty("user.home") + "/.app/pref.properties"))) {
            p.load(in);
        }
        return p;
    }

    @Test
    void everySetIsSavedToThePrefFileAndTypedGettersFallBack() throws Exception {
        Pref pref = Pref.getInstance();
        // "=" and the space must survive the Properties escaping on the way to the file and back.
        pref.putString("testKey", "a=b c");
        pref.putDouble("testWidth", 812.5);
        pref.setLogRegexMode(true);
        Properties p = stored();
        assertEquals("a=b c", p.getProperty("testKey"));
        assertEquals(812.5, Double.parseDouble(p.getProperty("testWidth")));
        assertTrue(pref.isLogRegexMode());
        pref.setString("testWidth", "not a number");
        // A stored value that is not a number makes getDouble return the given default.
        assertEquals(3.0, pref.getDouble("testWidth", 3.0));
        // A key that was never set reads as "", not null.
        assertEquals("", pref.getString("neverSet"));
        pref.setLogRegexMode(false);
    }

    @Test
    void defaultPortsAreDistinctAndPassTheQrSanityChecks() {
        Pref pref = Pref.get();
        List<String> keys = List.of("port", "udpPort", "wifiPort", "androidPort");
        List<String> old = new java.util.ArrayList<>();
        for (String key : keys) {
            // Each key's value is saved and then cleared so the getters return their defaults. The
            // values are put back at the end.
            old.add(pref.getString(key));
            pref.setString(key, null);
        }
        List<Integer> ports = List.of(pref.getPort(), pref.getUdpPort(), pref.getWifiPort(), pref.getAndroidPort());
        assertEquals(12136, pref.getPort());
        assertEquals(12138, pref.getUdpPort());
        // All four default ports must differ.
        assertEquals(4, new HashSet<>(ports).size());
        assertEquals(pref.getPort(), pref.getOscPort());   // the port the bar and QR code show is the server's
        for (int i = 0; i < keys.size(); i++) {
            pref.setString(keys.get(i), old.get(i));
        }
    }

    @Test
    void dataFolderFollowsOverrideAndImageFolderNamesAgree() {
        Pref pref = Pref.getInstance();
        String config = System.getProperty("user.home") + File.separator + ".app";
        String old = pref.getString("overrideDataFolder");
        try {
            // An empty override means the default folder under the user's home.
            pref.setString("overrideDataFolder", "");
            assertEquals(config, AppDirectories.getDataFolder());
            pref.setString("overrideDataFolder", "/tmp/other-data");
            // With an override, the logs folder sits directly under it.
            assertEquals("/tmp/other-data" + File.separator + "logs", AppDirectories.getLogsFolder());
        } finally {
            pref.setString("overrideDataFolder", old);
        }
        assertEquals(AppDirectories.getIconsFolder(), AppDirectories.getImagesDir());
        assertEquals(AppDirectories.getIconsFolder(), AppDirectories.getImagesDirectory());
        assertEquals(AppDirectories.getIconsFolder(), AppDirectories.getIconsDirectory());
        // True only the first time a device and code pair is seen. A new code for the same device
        // is new again.
        assertTrue(AppDirectories.isNewSecureCode("phone", "1234"));
        assertFalse(AppDirectories.isNewSecureCode("phone", "1234"));
        assertTrue(AppDirectories.isNewSecureCode("phone", "9999"));
    }
}
