/*
 * Stand-in for the phone app (the device side of the device link). It is a test
 * tool, not part of the program.
 *
 * Usage: java stubs/device/Device.java HOST PORT NAME CODE [press PAGE X Y | link CODE PAGE [X Y]]
 *        java -Dversion=N stubs/device/Device.java ...   (pairs as an app of version N)
 *
 * It connects to the program's socket server, sends {"type":"pair",...}, optionally presses the
 * button (X, Y) of page PAGE once paired, or sends an in-app link (CODE 1001 opens the page,
 * 1002 shows its button X, Y) once paired, and prints every line it receives (an image as its
 * name, position and size instead of the base64 data) until the program closes the connection
 * or the user stops it with Ctrl+C. Only the JDK is needed.
 */

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Device {

    /** Version sent when -Dversion is not given: the current app version. */
    private static final int DEFAULT_VERSION = 404001;

    public static void main(String[] args) throws Exception {
        boolean link = args.length > 4 && args[4].equals("link") && (args.length == 7 || args.length == 9);
        if (args.length != 4 && !(args.length == 8 && args[4].equals("press")) && !link) {
            System.err.println("usage: java stubs/device/Device.java HOST PORT NAME CODE [press PAGE X Y | link CODE PAGE [X Y]]");
            System.exit(2);
        }
        String host = args[0];
        int port = Integer.parseInt(args[1]);
        int version = Integer.getInteger("version", DEFAULT_VERSION);

        try (Socket socket = new Socket(host, port)) {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));

            out.println("{\"type\":\"pair\",\"name\":" + quote(args[2]) + ",\"code\":" + quote(args[3]) + ",\"version\":" + version + "}");
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println(describe(line));
                if (line.contains("\"paired\"") && args.length == 8) {
                    out.println("{\"type\":\"press\",\"page\":" + quote(args[5]) + ",\"x\":" + Integer.parseInt(args[6]) + ",\"y\":" + Integer.parseInt(args[7]) + "}");
                    System.out.println("sent press " + args[5] + " " + args[6] + " " + args[7]);
                }
                if (line.contains("\"paired\"") && link) {
                    String xy = args.length == 9 ? ",\"x\":" + Integer.parseInt(args[7]) + ",\"y\":" + Integer.parseInt(args[8]) : "";
                    out.println("{\"type\":\"link\",\"link\":" + Integer.parseInt(args[5]) + ",\"page\":" + quote(args[6]) + xy + "}");
                    System.out.println("sent link " + String.join(" ", java.util.Arrays.copyOfRange(args, 5, args.length)));
                }
            }
            System.out.println("connection closed");
        }
    }

    /** The line as received, with the base64 "data" of an image shortened to its length. */
    private static String describe(String line) {
        Matcher data = Pattern.compile("\"data\":\"([^\"]*)\"").matcher(line);
        if (line.contains("\"image\"") && data.find()) {
            return line.substring(0, data.start()) + "\"data\":<" + data.group(1).length() + " base64 chars>" + line.substring(data.end());
        }
        return line;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
