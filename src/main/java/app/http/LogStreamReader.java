package app.http;

import app.core.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Drains a child process's output stream line by line into the log (category, each line
 * tagged with the prefix), so that the process never blocks on a full pipe.
 */
public class LogStreamReader extends Thread {

    private final InputStream in;
    private final String prefix;
    private final String category;

    public LogStreamReader(InputStream in, String prefix, String category) {
        super("log-stream-" + category);
        // Daemon, so a child that never closes its output does not delay JVM exit.
        setDaemon(true);
        this.in = in;
        this.prefix = prefix;
        this.category = category;
    }

    @Override
    public void run() {
        // The child's output is decoded as UTF-8. Closing the reader also closes the stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            // The loop ends only at end of stream, that is, when the process closes its output.
            while ((line = reader.readLine()) != null) {
                Logger.getInstance().info(category, prefix + " " + line);
            }
        } catch (IOException e) {
            // stream closed with the process
        }
    }
}
