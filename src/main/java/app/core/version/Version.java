package app.core.version;

/**
 * A program version of the form "major.minor.patch.fix.build" (e.g. "4.4.1.0.0"). Parsing never
 * throws: missing or unreadable parts count as 0.
 */
public class Version implements Comparable<Version> {

    /**
     * Always five parts. Any further dotted parts in the text are ignored.
     */
    private final int[] parts = new int[5];

    private Version() {
    }

    public static Version parse(String text) {
        Version version = new Version();
        if (text == null) {
            return version;
        }
        // Example: " 4.4.x " gives 4.4.0.0.0 and "4.5" gives 4.5.0.0.0.
        String[] split = text.trim().split("\\.");
        for (int i = 0; i < split.length && i < version.parts.length; i++) {
            try {
                version.parts[i] = Integer.parseInt(split[i].trim());
            } catch (NumberFormatException e) {
                version.parts[i] = 0;
            }
        }
        return version;
    }

    /** The last part; 0 means a release build. */
    public int getBuildNumber() {
        return parts[4];
    }

    /** "major.minor.patch", with the fix part added when it is not 0. */
    public String getDisplayVersion() {
        String display = parts[0] + "." + parts[1] + "." + parts[2];
        if (parts[3] != 0) {
            display += "." + parts[3];
        }
        return display;
    }

    public boolean isNewerThan(Version other) {
        return compareTo(other) > 0;
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != other.parts[i]) {
                // Parts compare numerically, most significant first, so 4.10 is newer than 4.9.
                return Integer.compare(parts[i], other.parts[i]);
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return parts[0] + "." + parts[1] + "." + parts[2] + "." + parts[3] + "." + parts[4];
    }
}
