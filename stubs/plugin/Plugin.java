/*
 * Stand-in for a plugin program (the plugin side of the plugin link). It is a test
 * tool, not part of the program.
 *
 * Usage: java stubs/plugin/Plugin.java HOST PORT PLUGIN_ID [event EVENT_ID | state STATE_ID VALUE]...
 *
 * It connects to the program's socket server, names itself with {"type":"plugin","id":PLUGIN_ID},
 * and once the program answers "registered" sends the events and states given, in order, as
 * {"type":"event","id":…} and {"type":"state","id":…,"value":…}. It prints every line it receives
 * until the program closes the connection or the user stops it with Ctrl+C. Only the JDK is needed.
 *
 * The program accepts only ids of installed plugins: a folder in the plugins folder (~/.app/plugins/)
 * holding a plugin.json such as
 *   {"id":"stub.plugin","name":"Stub plugin",
 *    "events":[{"id":"ping","name":"Ping","format":"On ping","type":"communicate","valueType":"none","valueStateId":"none"},
 *              {"id":"mode","name":"Mode","format":"When mode $compare $val","type":"communicate",
 *               "valueType":"choice","valueStateId":"stub.mode","compareOptions":"choice"}],
 *    "states":[{"id":"stub.mode","default":"idle","choices":["idle","live","away"]}]}
 */

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Plugin {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            usage();
        }
        List<String> messages = new ArrayList<>();
        for (int i = 3; i < args.length; i++) {
            if (args[i].equals("event") && i + 1 < args.length) {
                messages.add("{\"type\":\"event\",\"id\":" + quote(args[++i]) + "}");
            } else if (args[i].equals("state") && i + 2 < args.length) {
                messages.add("{\"type\":\"state\",\"id\":" + quote(args[++i]) + ",\"value\":" + quote(args[++i]) + "}");
            } else {
                usage();
            }
        }

        try (Socket socket = new Socket(args[0], Integer.parseInt(args[1]))) {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));

            out.println("{\"type\":\"plugin\",\"id\":" + quote(args[2]) + "}");
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println(line);
                if (line.contains("\"registered\"")) {
                    for (String message : messages) {
                        out.println(message);
                        System.out.println("sent " + message);
                    }
                }
            }
            System.out.println("connection closed");
        }
    }

    private static void usage() {
        System.err.println("usage: java stubs/plugin/Plugin.java HOST PORT PLUGIN_ID [event EVENT_ID | state STATE_ID VALUE]...");
        System.exit(2);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
