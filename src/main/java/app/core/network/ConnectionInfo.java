package app.core.network;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A network adapter of this machine: its name and IP address. The text form is "name - ip";
 * {@link #parse(String)} reads it back, also with a trailing " (port)" as the bottom bar's
 * combo entries have it.
 */
public class ConnectionInfo {

    /**
     * The name group is greedy, so a name may itself contain " - ". The ip part allows letters,
     * digits, dots, colons and %, which covers IPv6 with a zone.
     */
    private static final Pattern TEXT = Pattern.compile("^(?:(.*) - )?([0-9A-Za-z.:%]+)(?: \\(\\d+\\))?$");

    private final String name;
    private final String ip;

    public ConnectionInfo(String name, String ip) {
        // A null name is stored as "", so toString then gives the bare ip.
        this.name = name == null ? "" : name;
        this.ip = ip;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    /** Reads "name - ip" or "ip", each optionally followed by " (port)"; null when unreadable. */
    public static ConnectionInfo parse(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = TEXT.matcher(text.trim());
        if (!matcher.matches()) {
            return null;
        }
        // Group 1 is null for plain "ip" text and becomes an empty name.
        return new ConnectionInfo(matcher.group(1), matcher.group(2));
    }

    @Override
    public String toString() {
        return name.isEmpty() ? ip : name + " - " + ip;
    }
}
