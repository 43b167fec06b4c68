package app.core.profile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A dropped Internet shortcut (.url) file: the INI-style lines {@code URL=} and
 * {@code IconFile=} give the address and the icon path.
 */
public class UrlShortcut {

    private String url = "";
    private String iconPath = "";

    /**
     * Reads the shortcut file; a file that cannot be read gives an empty URL and icon path.
     */
    public static UrlShortcut parse(String filePath) {
        UrlShortcut s = new UrlShortcut();
        try {
            // ISO-8859-1 maps every byte to a character, so no file fails on decoding.
            for (String line : Files.readAllLines(Path.of(filePath), StandardCharsets.ISO_8859_1)) {
                String l = line.trim();
                // Keys match case-insensitively, and a later line with the same key overrides an
                // earlier one. Section headers are not checked.
                if (l.regionMatches(true, 0, "URL=", 0, 4)) {
                    s.url = l.substring(4).trim();
                } else if (l.regionMatches(true, 0, "IconFile=", 0, 9)) {
                    s.iconPath = l.substring(9).trim();
                }
            }
        } catch (IOException e) {
            // an unreadable file leaves both values empty
        }
        return s;
    }

    public String getUrl() {
        return url;
    }

    public String getIconPath() {
        return iconPath;
    }
}
