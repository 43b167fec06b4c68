package app.core.firewall;

import java.util.HashMap;
import java.util.Map;

/**
 * One inbound rule as `netsh advfirewall firewall show rule ... verbose` lists it: whether it is
 * enabled, its profile (private 1, public 2) and its action (allow 1, block 2).
 */
public class FirewallRule {
    public static final int PROFILE_OTHER = 0;
    public static final int PROFILE_PRIVATE = 1;
    public static final int PROFILE_PUBLIC = 2;
    public static final int ACTION_OTHER = 0;
    public static final int ACTION_ALLOW = 1;
    public static final int ACTION_BLOCK = 2;

    private boolean enabled;
    private int profile = PROFILE_OTHER;
    private int action = ACTION_OTHER;

    /**
     * Reads the "enabled:", "profiles:" and "action:" lines of a lowercased rule block. Only the
     * first line of each name counts, since the block may run on into the next rule. A rule for
     * both private and public reports private, like the checker's own profile test.
     */
    public static FirewallRule parse(String chunk) {
        Map<String, String> fields = new HashMap<>();
        // \R matches any line break, so CRLF and LF output both split into lines.
        for (String line : chunk.split("\\R")) {
            int colon = line.indexOf(':');
            // Lines without a colon, or starting with one (empty name), are skipped.
            if (colon > 0) {
                // putIfAbsent keeps the first value, so a following rule in the same chunk cannot
                // override it.
                fields.putIfAbsent(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        FirewallRule rule = new FirewallRule();
        // Only exactly "yes" enables; a missing line or any other text means disabled.
        rule.enabled = "yes".equals(fields.get("enabled"));
        String profiles = fields.getOrDefault("profiles", "");
        if (profiles.contains("public")) {
            rule.profile = PROFILE_PUBLIC;
        }
        // Checked after public so that a rule listing both ends up private.
        if (profiles.contains("private")) {
            rule.profile = PROFILE_PRIVATE;
        }
        String action = fields.getOrDefault("action", "");
        // Any other action text, or no action line, leaves ACTION_OTHER.
        if (action.equals("allow")) {
            rule.action = ACTION_ALLOW;
        } else if (action.equals("block")) {
            rule.action = ACTION_BLOCK;
        }
        return rule;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getProfile() {
        return profile;
    }

    public int getAction() {
        return action;
    }
}
