package app.firewall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.core.firewall.FirewallRule;
import app.diag.StartupTask;
import app.http.SystemInfo;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The checker's rule matching on sample `netsh advfirewall firewall show rule ... verbose` output.
 */
class FirewallCheckerTest {

    static final String SEP = "----------------------------------------------------------------------";

    /**
     * Builds one rule block as netsh prints it, with lines joined by CRLF. The two trailing empty
     * strings end each block with a blank line, so concatenated blocks stay apart.
     */
    static String rule(String name, String enabled, String profiles, String program, String action) {
        return String.join("\r\n", "Rule Name:                            " + name, SEP,
                "Enabled:                              " + enabled,
                "Direction:                            In",
                "Profiles:                             " + profiles,
                "Grouping:                             ",
                "LocalIP:                              Any",
                "Program:                              " + program,
                "InterfaceTypes:                       Any",
                "Rule source:                          Local Setting",
                "Action:                               " + action, "", "");
    }

    @Test
    @SuppressWarnings("unchecked")
    void readsEachRuleOfTheEntry() throws Exception {
        // Only the output is lowercased. The path passed to the parser keeps its capitals, so the
        // program has to match without regard to case.
        String output = (rule("Other", "Yes", "Domain", "C:\\Other\\other.exe", "Block")
                + rule("App", "No", "Public", "C:\\Apps\\App.exe", "Allow")
                + rule("App", "Yes", "Private", "C:\\Apps\\App.exe", "Block")).toLowerCase();
        // parseFirewallRules is private, hence the reflection. Renaming it or changing its
        // parameters breaks this lookup.
        Method parse = FirewallChecker.class.getDeclaredMethod("parseFirewallRules", String.class, String.class);
        parse.setAccessible(true);

        List<FirewallRule> rules = (List<FirewallRule>) parse.invoke(new FirewallChecker(), output, "C:\\Apps\\App.exe");

        // The "Other" rule names another program and is dropped. The two "App" rules keep their
        // output order.
        assertEquals(2, rules.size());
        assertFalse(rules.get(0).isEnabled());
        // These assertions fix the numbering: Public profile is 2 and Private is 1; Allow action
        // is 1 and Block is 2.
        assertEquals(2, rules.get(0).getProfile());
        assertEquals(1, rules.get(0).getAction());
        assertTrue(rules.get(1).isEnabled());
        assertEquals(1, rules.get(1).getProfile());
        assertEquals(2, rules.get(1).getAction());
    }

    /** On Windows the start-up task runs the check, which keeps the entry it looked for in SystemInfo. */
    @Test
    void startupTaskRunsTheCheckOnWindows() throws Exception {
        // Cleared first so the wait loop below can tell when the task has stored its entry.
        SystemInfo.getInstance().setFirewallEntry("");
        String os = System.getProperty("os.name");
        Thread.UncaughtExceptionHandler fxHandler = FxTestSupport.call(() -> Thread.currentThread().getUncaughtExceptionHandler());
        // The task ends by refreshing its (here absent) main window's tab on the JavaFX thread.
        FxTestSupport.run(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> { }));
        try {
            // A process is started first, so the JDK sets up its process launcher for this system
            // before os.name changes; set up under "Windows 10" it could start none afterwards.
            new ProcessBuilder("true").start().waitFor();
            System.setProperty("os.name", "Windows 10");
            new StartupTask(null).run();
        } finally {
            System.setProperty("os.name", os);
            FxTestSupport.run(() -> Thread.currentThread().setUncaughtExceptionHandler(fxHandler));
        }
        // Waits up to 100 × 50 ms = 5 s, since the entry may arrive only after run() returns.
        for (int i = 0; i < 100 && SystemInfo.getInstance().getFirewallEntry().isEmpty(); i++) {
            Thread.sleep(50);
        }
        // netsh is missing here, so the check ends quietly after storing what it looks for.
        String entry = SystemInfo.getInstance().getFirewallEntry();
        // The entry must lie directly inside the folder that holds java.home.
        assertTrue(entry.startsWith(new File(System.getProperty("java.home")).getParent() + File.separator), entry);
        assertTrue(entry.endsWith(".exe"), entry);
        assertFalse(SystemInfo.getInstance().getJavaVersion().isEmpty());
    }
}
