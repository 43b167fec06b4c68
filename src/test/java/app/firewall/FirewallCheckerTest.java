package app.firewall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.firewall.FirewallRule;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The checker's rule matching on sample `netsh advfirewall firewall show rule ... verbose` output.
 */
class FirewallCheckerTest {

    static final String SEP = "----------------------------------------------------------------------";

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
        String output = (rule("Other", "Yes", "Domain", "C:\\Other\\other.exe", "Block")
                + rule("App", "No", "Public", "C:\\Apps\\App.exe", "Allow")
                + rule("App", "Yes", "Private", "C:\\Apps\\App.exe", "Block")).toLowerCase();
        Method parse = FirewallChecker.class.getDeclaredMethod("parseFirewallRules", String.class, String.class);
        parse.setAccessible(true);

        List<FirewallRule> rules = (List<FirewallRule>) parse.invoke(new FirewallChecker(), output, "C:\\Apps\\App.exe");

        assertEquals(2, rules.size());
        assertFalse(rules.get(0).isEnabled());
        assertEquals(2, rules.get(0).getProfile());
        assertEquals(1, rules.get(0).getAction());
        assertTrue(rules.get(1).isEnabled());
        assertEquals(1, rules.get(1).getProfile());
        assertEquals(2, rules.get(1).getAction());
    }
}
