package app.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the program in its own process with arguments, as a user would, and reads its log.
 */
@Timeout(120)
class MainJavaFXAppArgsTest {

    /** Entry point for the child process (the class path holds JavaFX, not the module path). */
    public static class Launch {
        public static void main(String[] args) {
            MainJavaFXApp.main(args);
        }
    }

    /**
     * The socket is closed on return, so the child process can bind the port.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void flagsAreLoggedAndFileArgumentIsImported() throws Exception {
        // The child gets its own home under target, so its .app folder, prefs and logs stay apart
        // from the user's.
        Path home = Files.createTempDirectory(Path.of("target"), "args-home").toAbsolutePath();
        Files.createDirectories(home.resolve(".app"));
        Files.writeString(home.resolve(".app/pref.properties"),
                "port=" + freePort() + "\nudpPort=" + freePort() + "\ntutorialDone=true\n");
        Path image = home.resolve("arg-icon.png");
        // These bytes are not a valid image, yet the test expects the file to be copied into the
        // icons folder.
        Files.write(image, new byte[]{1, 2, 3});

        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Stderr is merged into stdout, so one stream holds the whole log.
        Process p = new ProcessBuilder(List.of(java, "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                Launch.class.getName(), "-m", "-logPlugin", image.toString(), "no-such-option", "-noLog"))
                .redirectErrorStream(true).start();
        StringBuilder log = new StringBuilder();
        // Draining the output on its own thread keeps the child from blocking on a full pipe; log
        // is locked because two threads use it.
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    synchronized (log) {
                        log.append(line).append('\n');
                    }
                }
            } catch (Exception ignored) {
                // process ended
            }
        });
        reader.start();
        File imported = home.resolve(".app/icons/arg-icon.png").toFile();
        try {
            long end = System.currentTimeMillis() + 90_000;
            // Polls until the file is imported, the child exits, or 90 s pass.
            while (!imported.exists() && p.isAlive() && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
        } finally {
            // The children are killed first, because destroying the process does not end its
            // descendants.
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
            // Joining the reader lets it append the last lines before the log is read.
            reader.join(5000);
        }
        String text;
        synchronized (log) {
            text = log.toString();
        }
        assertTrue(imported.exists(), "queued file imported into the icons folder\n" + text);
        for (String expected : new String[]{"Startup Parameters: Start up minimized",
                "Startup Parameters: Turning on plugin logging",
                "Startup Parameters: File to import: " + image,
                "Startup Parameters: Unknown parameter: no-such-option"}) {
            assertTrue(text.contains(expected), expected + "\n" + text);
        }
        assertFalse(home.resolve(".app/logs/log.txt").toFile().exists(), "-noLog writes no log file");
    }
}
