package app.core.server.devices;

import app.core.logging.Logger;
import app.core.messages.AppClosingEvent;
import app.core.utilities.Pref;
import app.http.EventBus;

import com.google.common.eventbus.Subscribe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Windows only: lets USB-connected devices reach the socket server. Every few seconds it lists
 * the devices with "adb devices" and runs "adb reverse tcp:&lt;android port&gt; tcp:&lt;port&gt;" for
 * each new one. Where adb is missing it logs that and stops. Stops on AppClosingEvent (AppShutdown.stop()).
 */
public class UsbDeviceManager extends Thread {

    private static final long INTERVAL_MILLIS = 5000;

    /**
     * Serials already reversed; touched only by this thread.
     */
    private final Set<String> reversed = new HashSet<>();
    private volatile boolean running = true;

    public UsbDeviceManager() {
        super("UsbDeviceManager");
        setDaemon(true);
        EventBus.get().register(this);
    }

    @Override
    public void run() {
        while (running) {
            List<String> serials;
            try {
                serials = listDevices();
            } catch (IOException e) {
                Logger.getInstance().error("MultipleConnection", "adb is not available, USB devices are not served: " + e.getMessage());
                // A failed adb start ends the thread; it does not retry, so devices attached later
                // are not served.
                return;
            }
            // Forgets unplugged devices, so a device plugged in again is reversed again.
            reversed.retainAll(serials);
            for (String serial : serials) {
                // A failed reverse is not recorded, so it is retried on the next pass.
                if (!reversed.contains(serial) && reverse(serial)) {
                    reversed.add(serial);
                }
            }
            try {
                Thread.sleep(INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Serials of the attached devices that are ready ("device" state). */
    private List<String> listDevices() throws IOException {
        List<String> serials = new ArrayList<>();
        Process process = new ProcessBuilder("adb", "devices").redirectErrorStream(true).start();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] columns = line.trim().split("\\s+");
                // Only lines with exactly a serial and "device"; the header and "offline" or
                // "unauthorized" entries are skipped.
                if (columns.length == 2 && columns[1].equals("device")) {
                    serials.add(columns[0]);
                }
            }
        }
        return serials;
    }

    private boolean reverse(String serial) {
        // Ports are read per call; devices already reversed keep the ports they got.
        String device = "tcp:" + Pref.getInstance().getAndroidPort();
        String local = "tcp:" + Pref.getInstance().getPort();
        try {
            Process process = new ProcessBuilder("adb", "-s", serial, "reverse", device, local).redirectErrorStream(true).start();
            // Drains the output so adb cannot block on a full pipe before waitFor().
            process.getInputStream().readAllBytes();
            // Only exit code 0 counts as success.
            boolean ok = process.waitFor() == 0;
            Logger.getInstance().info("MultipleConnection", "USB device " + serial + (ok ? " reversed " : " could not be reversed ") + device + " -> " + local);
            return ok;
        } catch (IOException e) {
            Logger.getInstance().error("MultipleConnection", "adb reverse failed for " + serial + ": " + e.getMessage());
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so later waits and the next sleep return at once and
            // run() ends.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Subscribe
    public void onAppClosing(AppClosingEvent event) {
        close();
    }

    public void close() {
        EventBus.get().unregister(this);
        // Cleared before interrupting, so the loop does not begin another pass.
        running = false;
        interrupt();
    }
}
