package app.tests;

import app.core.common.AppDirectories;
import app.core.logging.Logger;
import app.core.pages.PageManager;
import app.core.utilities.Pref;
import app.core.values.StoredValue;
import app.core.values.ValueStore;
import app.diag.ClientInfo;
import app.http.EventBus;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * In-app self checks of the developer menu. Each check has a name and the version that brought
 * its feature; results are written to the log ("PASS"/"FAIL") with a summary.
 */
public class TestRunner {

    /** Id of the global value prepareStandard() sets up. */
    public static final String STANDARD_VALUE_ID = "test_standard";
    public static final String STANDARD_VALUE = "standard";

    /**
     * since is compared as exact text, so "4.3" matches only checks tagged "4.3", not "4.3.0".
     */
    private record Check(String name, String since, BooleanSupplier test) {
    }

    /**
     * Checks run, and are logged, in this order.
     */
    private static final List<Check> CHECKS = List.of(
            new Check("Data folders writable", "4.0", TestRunner::foldersWritable),
            new Check("Ports distinct", "4.0", TestRunner::portsDistinct),
            new Check("Event bus delivers", "4.0", TestRunner::busDelivers),
            new Check("Pages loaded", "4.0", () -> PageManager.get().getPageCount() > 0),
            new Check("Connection info", "4.3", TestRunner::connectionInfo),
            new Check("Global value round trip", "4.3", TestRunner::valueRoundTrip)
    );

    /**
     * Sets up the standard test data: the data folders and the standard global value.
     */
    public static void prepareStandard() {
        AppDirectories.initFolders();
        // The value is stored under a fixed id, so preparing again overwrites the same value.
        ValueStore.getInstance().set(STANDARD_VALUE_ID, STANDARD_VALUE);
        Logger.get().log("Tests", "Standard test data prepared");
    }

    /**
     * Runs every check.
     *
     * @return the number of failed checks
     */
    public static int runAllTests() {
        return run(CHECKS);
    }

    /**
     * Runs the checks of the features that came with 4.3.
     *
     * @return the number of failed checks
     */
    public static int run43Tests() {
        List<Check> checks = new ArrayList<>();
        for (Check check : CHECKS) {
            if (check.since().equals("4.3")) {
                checks.add(check);
            }
        }
        return run(checks);
    }

    private static int run(List<Check> checks) {
        int failed = 0;
        for (Check check : checks) {
            boolean ok;
            String reason = "";
            try {
                // Only Exceptions are caught: a throwing check counts as failed with its exception
                // text in the log line, and the later checks still run. An Error ends the whole
                // run.
                ok = check.test().getAsBoolean();
            } catch (Exception e) {
                ok = false;
                reason = ": " + e;
            }
            if (!ok) {
                failed++;
            }
            Logger.get().log("Tests", (ok ? "PASS " : "FAIL ") + check.name() + reason);
        }
        // For example, 6 checks with 1 failure log "5 of 6 checks passed"; an empty list logs "0
        // of 0".
        Logger.get().log("Tests", (checks.size() - failed) + " of " + checks.size() + " checks passed");
        return failed;
    }

    private static boolean foldersWritable() {
        for (String folder : new String[]{AppDirectories.getDataFolder(), AppDirectories.getPagesFolder(),
                AppDirectories.getIconsFolder(), AppDirectories.getBackupsFolder(), AppDirectories.getLogsFolder()}) {
            File dir = new File(folder);
            // A missing folder fails the check just like a read-only one; the first such folder
            // ends it.
            if (!dir.isDirectory() || !Files.isWritable(dir.toPath())) {
                return false;
            }
        }
        return true;
    }

    private static boolean portsDistinct() {
        Pref p = Pref.get();
        // Equal ports collapse in the set, so size 4 means all four differ; ports 8080, 8080, 9000
        // and 9001 give size 3.
        HashSet<Integer> ports = new HashSet<>(List.of(p.getPort(), p.getUdpPort(), p.getWifiPort(), p.getAndroidPort()));
        return ports.size() == 4;
    }

    private static boolean busDelivers() {
        AtomicBoolean got = new AtomicBoolean(false);
        Object listener = new Object() {
            @Subscribe
            public void on(Probe probe) {
                got.set(true);
            }
        };
        // got is read right after post, so the check passes only when the bus delivers before post
        // returns.
        EventBus.get().register(listener);
        try {
            EventBus.get().post(new Probe());
        } finally {
            // Unregistering in finally keeps the listener off the bus even when posting throws.
            EventBus.get().unregister(listener);
        }
        return got.get();
    }

    private static boolean connectionInfo() {
        JSONObject info = new JSONObject(ClientInfo.buildInfoJson());
        // has() comes first because getInt() throws on a missing key.
        return info.has("wp") && info.getInt("wp") == Pref.get().getPort();
    }

    private static boolean valueRoundTrip() {
        String id = "test_round_trip";
        // The nanoTime text differs from run to run, so a value left over from an earlier run
        // cannot pass.
        String text = String.valueOf(System.nanoTime());
        ValueStore.getInstance().set(id, text);
        StoredValue stored = ValueStore.getInstance().get(id);
        // The value is removed once read, before the comparison, so the test id does not stay in
        // the store.
        ValueStore.getInstance().remove(id);
        return stored != null && text.equals(stored.getValue());
    }

    /** Event posted by the bus check. */
    public static class Probe {
    }
}
