package app.http;

import app.core.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * File contents as text: Base64 for sending images, or the whole file in a charset.
 */
public class FileEncoder {

    private FileEncoder() {
    }

    /** The file's bytes as Base64, or "" when it cannot be read. */
    public static String encode(File file) {
        try {
            // The whole file is read into memory. Base64 grows it by a third; for example, 300
            // bytes give 400 characters.
            return Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            Logger.getInstance().error("Connection", "Could not read " + file + ": " + e.getMessage());
            // An empty file also gives "", so callers cannot tell the two cases apart.
            return "";
        }
    }

    public static String readString(String path, Charset charset) throws IOException {
        return Files.readString(Paths.get(path), charset);
    }
}
