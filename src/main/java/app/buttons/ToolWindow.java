package app.buttons;

import app.buttons.processes.list.events.ProcessListEvent;
import app.buttons.processes.list.events.ProcessListRequestEvent;
import app.frames.Messages;
import app.http.EventBus;
import app.http.ResourceLoader;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "show current processes" tool window (700x400). It lists the running processes at once from
 * the JVM's process table and asks the services helper for its list (ProcessListRequestEvent);
 * the helper's answer (ProcessListEvent), where it runs, replaces the list. Only one is open at a
 * time: {@link #isShowing} is true while one is shown.
 */
public class ToolWindow extends Stage {

    /** True while a tool window is shown. */
    public static AtomicBoolean isShowing = new AtomicBoolean(false);

    private final ListView<String> list = new ListView<>();

    public ToolWindow() {
        setTitle(Messages.getString("Tools.label_show_current_processes"));
        Image icon = ResourceLoader.getInstance().loadImage("icon_toolbox_show_processes.png");
        if (icon != null) {
            getIcons().add(icon);
        }
        VBox.setVgrow(list, Priority.ALWAYS);
        VBox root = new VBox(list);
        root.setPadding(new Insets(8));
        setScene(new Scene(root, 700, 400));

        // Runs each time the window is shown, so reopening it lists the processes afresh.
        setOnShowing(e -> {
            isShowing.set(true);
            // The JVM's own list fills the window first, so it is not empty while the helper
            // answers or when no helper runs.
            list.getItems().setAll(listLocalProcesses());
            // Registered before the request is posted, so an answer delivered at once is not
            // missed.
            EventBus.getInstance().register(this);
            EventBus.getInstance().post(new ProcessListRequestEvent());
        });
        setOnHidden(e -> {
            // A hidden window stops receiving lists until it is shown again.
            EventBus.getInstance().unregister(this);
            isShowing.set(false);
        });
    }

    /**
     * The helper's process list: each entry shown as its fields ("key: value", ...) or as text.
     */
    @Subscribe
    public void onProcessList(ProcessListEvent e) {
        JSONArray arr = e.getProcesses();
        // Without an array the list already shown stays in place.
        if (arr == null) {
            return;
        }
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            Object o = arr.get(i);
            if (o instanceof JSONObject) {
                JSONObject j = (JSONObject) o;
                StringBuilder sb = new StringBuilder();
                for (String key : j.keySet()) {
                    if (sb.length() > 0) {
                        sb.append("   ");
                    }
                    // Fields follow the JSONObject's key set order, which need not match the
                    // helper's order.
                    sb.append(key).append(": ").append(j.get(key));
                }
                rows.add(sb.toString());
            } else {
                rows.add(String.valueOf(o));
            }
        }
        // Rows are built on the thread that delivered the event; only the list view change runs on
        // the JavaFX thread.
        Platform.runLater(() -> list.getItems().setAll(rows));
    }

    /**
     * @return "name (pid)" of every process the JVM can see, sorted by name
     */
    static List<String> listLocalProcesses() {
        List<String> rows = new ArrayList<>();
        // Processes whose command the JVM cannot read are left out.
        ProcessHandle.allProcesses().forEach(p -> p.info().command().ifPresent(cmd -> {
            // Both separators are checked so Unix and Windows paths work: "C:\Apps\tool.exe" gives
            // "tool.exe", and a command without a separator is kept whole.
            String name = cmd.substring(Math.max(cmd.lastIndexOf('/'), cmd.lastIndexOf('\\')) + 1);
            rows.add(name + " (" + p.pid() + ")");
        }));
        rows.sort(String.CASE_INSENSITIVE_ORDER);
        return rows;
    }
}
