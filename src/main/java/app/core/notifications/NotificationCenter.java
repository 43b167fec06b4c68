package app.core.notifications;

import app.diag.MainStage;
import app.frames.Messages;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * The in-app notification center: keeps the notifications, shows the unread count on the
 * registered title-bar button and lists them in a window (open()). Safe to call from any thread;
 * UI work goes through Platform.runLater.
 */
public class NotificationCenter {

    private static NotificationCenter instance;

    private final List<Notification> notifications = new CopyOnWriteArrayList<>();
    /**
     * Daemon thread, so pending option timeouts do not keep the JVM running at exit.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Notification timeouts");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Volatile because setButton may be called from any thread, and refresh reads it before
     * posting to the FX thread.
     */
    private volatile Button button;
    private Stage window;
    private VBox listBox;

    private NotificationCenter() {
    }

    /**
     * Lazy creation is synchronized, so only one center exists. get() is the same call.
     */
    public static synchronized NotificationCenter getInstance() {
        if (instance == null) {
            instance = new NotificationCenter();
        }
        return instance;
    }

    public static NotificationCenter get() {
        return getInstance();
    }

    /** Number of unread notifications that have not expired. */
    public int getCount() {
        int count = 0;
        for (Notification notification : notifications) {
            if (!notification.isRead() && !notification.isExpired()) {
                count++;
            }
        }
        return count;
    }

    /** The button whose text shows the unread count. */
    public void setButton(Button button) {
        this.button = button;
        refresh();
    }

    /**
     * Adds the notification unless one with the same id is still shown, and schedules the end of
     * each option that has a timeout.
     */
    public void add(Notification notification) {
        // Locked so that two concurrent adds with the same id cannot both pass the check. Readers
        // do not lock; the list is copy-on-write.
        synchronized (this) {
            for (Notification other : notifications) {
                // Notifications without an id are never duplicates. An expired one with the same
                // id is replaced rather than blocking the new one.
                if (notification.getId() != null && notification.getId().equals(other.getId())) {
                    if (!other.isExpired()) {
                        return;
                    }
                    notifications.remove(other);
                }
            }
            notifications.add(notification);
        }
        for (NotificationOption option : notification.getOptions()) {
            if (option.getTimeout() > 0) {
                // Takes only the option off, after timeout seconds (30 gives 30 s). It runs even
                // if the notification was removed by then.
                timer.schedule(() -> {
                    notification.getOptions().remove(option);
                    refresh();
                }, option.getTimeout(), TimeUnit.SECONDS);
            }
        }
        refresh();
    }

    /** The notifications that have not expired, oldest first. */
    public List<Notification> getNotifications() {
        List<Notification> shown = new ArrayList<>();
        for (Notification notification : notifications) {
            if (!notification.isExpired()) {
                shown.add(notification);
            }
        }
        return shown;
    }

    public void remove(Notification notification) {
        notifications.remove(notification);
        refresh();
    }

    /** Runs the option and takes its notification off the list. */
    public void runOption(Notification notification, NotificationOption option) {
        // The option runs first. If it throws, the notification stays in the list.
        option.run();
        remove(notification);
    }

    /** Opens the list window; its notifications count as read. Runs on the FX thread. */
    public void open() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::open);
            return;
        }
        // Built once and reused. Closing only hides the window, and onHidden fires on every close.
        if (window == null) {
            listBox = new VBox(8);
            listBox.setPadding(new Insets(10));
            ScrollPane scroll = new ScrollPane(listBox);
            scroll.setFitToWidth(true);
            window = new Stage();
            if (MainStage.instance != null) {
                // The main window is application modal; only its own windows get input.
                window.initOwner(MainStage.instance);
            }
            window.setTitle(Messages.get("NotificationCenter.title"));
            window.setScene(new Scene(scroll, 420, 460));
            window.setOnHidden(e -> dropRead());
        }
        fillList();
        window.show();
        window.toFront();
    }

    /** Read notifications that are not persistent go when the window closes. */
    private void dropRead() {
        // Removing while iterating is allowed here: the copy-on-write list iterates a snapshot.
        for (Notification notification : notifications) {
            if (notification.isRead() && !notification.isPersistent()) {
                notifications.remove(notification);
            }
        }
        refresh();
    }

    private void fillList() {
        listBox.getChildren().clear();
        List<Notification> shown = getNotifications();
        if (shown.isEmpty()) {
            listBox.getChildren().add(new Label(Messages.get("NotificationCenter.empty")));
        }
        // Walks backwards so the newest card comes first. Every shown notification becomes read,
        // so the count drops to zero unless more arrive.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Notification notification = shown.get(i);
            notification.setRead(true);
            listBox.getChildren().add(createCard(notification));
        }
        if (button != null) {
            // Set here because refresh skips the button while the window is showing.
            button.setText("" + getCount());
        }
    }

    private VBox createCard(Notification notification) {
        VBox card = new VBox(4);
        card.setPadding(new Insets(8));
        // Type 2 (warning) gets the orange accent; every other type gets blue.
        String accent = notification.getType() == 2 ? "#e0a030" : "#4a90d9";
        card.setStyle("-fx-border-color: " + accent + "; -fx-border-width: 0 0 0 4; -fx-background-color: #00000010;");

        Label title = new Label(notification.getTitle());
        title.setStyle("-fx-font-weight: bold;");
        Label message = new Label(notification.getMessage());
        message.setWrapText(true);
        card.getChildren().addAll(title, message);

        String info = notification.getStartDate() == null ? "" : DateFormat.getDateTimeInstance().format(notification.getStartDate());
        if (notification.getSource() != null) {
            info = info.isEmpty() ? notification.getSource() : info + " · " + notification.getSource();
        }
        Label infoLabel = new Label(info);
        infoLabel.setStyle("-fx-font-size: 10px; -fx-opacity: 0.7;");
        card.getChildren().add(infoLabel);

        HBox buttons = new HBox(6);
        for (NotificationOption option : notification.getOptions()) {
            Button optionButton = new Button(option.getLabel());
            if (option.isPrimary()) {
                optionButton.setDefaultButton(true);
            }
            // Running an option removes the whole notification, not just that option.
            optionButton.setOnAction(e -> runOption(notification, option));
            buttons.getChildren().add(optionButton);
        }
        Button dismiss = new Button(Messages.get("NotificationCenter.dismiss"));
        dismiss.setOnAction(e -> remove(notification));
        buttons.getChildren().add(dismiss);
        card.getChildren().add(buttons);
        return card;
    }

    /** Updates the button's count and, when open, the list. */
    private void refresh() {
        // Nothing to update until a button or window exists. This also keeps runLater from being
        // called before the FX toolkit is started.
        if (button == null && window == null) {
            return;
        }
        Platform.runLater(() -> {
            // While the window is showing, fillList updates both the list and the button.
            if (window != null && window.isShowing()) {
                fillList();
            } else if (button != null) {
                button.setText("" + getCount());
            }
        });
    }
}
