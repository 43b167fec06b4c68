/*
 * Stand-in for the Windows services helper that app.firewall.ServicesComm talks to over two named
 * pipes (audio devices, mouse, window focus, process list, file data). On Linux the two pipe paths
 * of ServicesComm are plain file names in the working folder, so this program makes FIFOs of
 * those names there and speaks the same protocol: it reads the requests ServicesComm writes and
 * answers with the lines ServicesComm reads ("NNNN-payload\n"). Every request is printed; each
 * line typed on stdin (e.g. "0001-2") is sent to the program as it is.
 *
 * Run from the program's working folder with the two names ServicesComm.connectPipes opens, the
 * read pipe (helper to program) first and the write pipe second:
 *     java stubs/services/Services.java READ_PIPE_NAME WRITE_PIPE_NAME
 * It ends on "forceClose" or end of stdin and removes the FIFOs.
 */

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Services {
    /** Helper to program (ServicesComm's read pipe) and program to helper (its write pipe). */
    static String TO_APP;
    static String FROM_APP;
    /** Requests without terminator; all others end with a NUL byte. */
    static final String[] BARE = {"listWindowsSourceOut", "listWindowsSourceIn", "forceClose",
            "requestMouseLocation", "listSystemProcesses"};

    static final String OUT_ID = "{0.0.0.00000000}.{out-speakers}";
    static final String IN_ID = "{0.0.1.00000000}.{in-microphone}";
    static final Map<String, Integer> volume = new TreeMap<>(Map.of(OUT_ID, 50, IN_ID, 80));
    static final Map<String, Boolean> muted = new TreeMap<>(Map.of(OUT_ID, false, IN_ID, false));
    static RandomAccessFile toApp;

    public static void main(String[] args) throws Exception {
        TO_APP = args[0];
        FROM_APP = args[1];
        // A program that started first may have made plain files of these names: they are
        // replaced (twice more if it makes them again in between).
        for (String name : new String[]{TO_APP, FROM_APP}) {
            for (int tries = 3; ; tries--) {
                new File(name).delete();
                if (new ProcessBuilder("mkfifo", name).inheritIO().start().waitFor() == 0) {
                    break;
                }
                if (tries == 1) {
                    throw new IOException("mkfifo failed for " + name);
                }
            }
        }
        // "rw" opens a FIFO on Linux without waiting for the other side.
        toApp = new RandomAccessFile(TO_APP, "rw");
        RandomAccessFile fromApp = new RandomAccessFile(FROM_APP, "rw");
        Thread console = new Thread(() -> {
            Scanner in = new Scanner(System.in, StandardCharsets.UTF_8);
            while (in.hasNextLine()) {
                send(in.nextLine());
            }
            quit();
        });
        console.setDaemon(true);
        console.start();
        System.out.println("services stand-in ready in " + new File("").getAbsolutePath());

        StringBuilder buf = new StringBuilder();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = fromApp.read(chunk)) > 0) {
            buf.append(new String(chunk, 0, n, StandardCharsets.UTF_8));
            String req;
            while ((req = next(buf)) != null) {
                System.out.println("request: " + req.replace('\u001e', '|'));
                answer(req);
            }
        }
    }

    /** Takes the next whole request off the buffer, or null while it is incomplete. */
    static String next(StringBuilder buf) {
        for (String bare : BARE) {
            if (buf.indexOf(bare) == 0) {
                buf.delete(0, bare.length());
                return bare;
            }
            if (bare.startsWith(buf.toString())) {
                return null;
            }
        }
        int end = buf.indexOf("\0");
        if (end < 0) {
            return null;
        }
        String req = buf.substring(0, end);
        buf.delete(0, end + 1);
        return req;
    }

    static void answer(String req) {
        String cmd = req.contains(":") ? req.substring(0, req.indexOf(':')) : req;
        String arg = req.substring(cmd.length() + (req.contains(":") ? 1 : 0));
        switch (cmd) {
            case "listWindowsSourceOut" -> {
                send("0101-" + OUT_ID);
                sendDevice(OUT_ID, 0);
                send("0103-1920x1080");
            }
            case "listWindowsSourceIn" -> {
                send("0102-" + IN_ID);
                sendDevice(IN_ID, 1);
            }
            case "listSystemProcesses" -> {
                StringBuilder json = new StringBuilder("[");
                ProcessHandle.allProcesses().filter(p -> p.info().command().isPresent()).limit(50).forEach(p -> {
                    String c = p.info().command().get().replace("\"", "");
                    json.append(json.length() > 1 ? "," : "").append("{\"pid\":").append(p.pid())
                            .append(",\"name\":\"").append(c.substring(c.lastIndexOf('/') + 1))
                            .append("\",\"path\":\"").append(c).append("\"}");
                });
                send("0104-" + json.append("]"));
            }
            case "muteAudio" -> {
                String id = arg.substring(2);
                int mode = arg.charAt(1) - '0';
                muted.put(id, mode == 2 ? !muted.getOrDefault(id, false) : mode == 0);
                sendDevice(id, arg.charAt(0) - '0');
            }
            case "volAudio", "volDefAudio", "incVolAudio" -> {
                Matcher m = Pattern.compile("(\\d)(-?\\d+)(.*)").matcher(arg);
                if (!m.matches()) {
                    return;
                }
                int type = Integer.parseInt(m.group(1));
                int value = Integer.parseInt(m.group(2));
                String id = cmd.equals("volDefAudio") ? (type == 0 ? OUT_ID : IN_ID) : m.group(3);
                int old = volume.getOrDefault(id, 0);
                volume.put(id, Math.max(0, Math.min(100, cmd.equals("incVolAudio") ? old + value : value)));
                sendDevice(id, type);
            }
            case "getFileData" -> {
                File f = new File(arg);
                send("0401-{\"path\":\"" + arg.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"exists\":"
                        + f.exists() + ",\"size\":" + f.length() + "}");
            }
            case "forceClose" -> quit();
            default -> { } // clickMouse, focusWindow, requestMouseLocation: printed only
        }
    }

    /** Reports one device's volume and mute state (0201, 0202). */
    static void sendDevice(String id, int type) {
        String common = "\"id\":\"" + id + "\",\"isDefault\":" + (id.equals(OUT_ID) || id.equals(IN_ID)) + ",\"type\":" + type;
        send("0201-{" + common + ",\"vol\":" + volume.getOrDefault(id, 0) + "}");
        send("0202-{" + common + ",\"ismuted\":" + muted.getOrDefault(id, false) + "}");
    }

    static synchronized void send(String line) {
        try {
            toApp.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.out.println("could not send: " + e.getMessage());
        }
    }

    static void quit() {
        new File(TO_APP).delete();
        new File(FROM_APP).delete();
        System.out.println("services stand-in stopped");
        System.exit(0);
    }
}
