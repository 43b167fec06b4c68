package app.logs;

import app.core.dialogs.Dialogs;
import app.core.logging.Logger;
import app.core.style.ScaledStyles;
import app.core.utilities.Pref;
import app.diag.MainStage;
import app.diag.ScreenTab;
import app.frames.Messages;
import app.http.DesktopUtils;
import app.http.EventBus;
import app.http.FileEncoder;
import app.http.NodeUtils;
import app.http.PlatformUtils;
import app.logs.messages.RefreshLogMessage;

import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * View for the log output.
 */
public class LogsView extends ScreenTab {

    /**
     * Our central text field that will contain the log file.
     */
    TextArea logArea;

    /**
     * Our regex mode default button.
     */
    private Button regexButton;

    /**
     * Our filter to help find lines by a keyword.
     */
    private TextField filterField;

    /**
     * Current filter text.
     */
    String filterText = "";

    /**
     * Flag to toggle regex filter mode on or off.
     */
    boolean regexMode = false;

    /**
     * Pending log text buffer.
     */
    private String pendingText = "";

    /**
     * Start time.
     */
    private long startTime = System.currentTimeMillis();

    /**
     * Offset until where we have parsed the log in case the file changes,
     * so we can incrementally load it.
     */
    long logOffset = 0;

    /**
     * Log tailing thread.
     */
    private volatile Thread tailThread = null;

    /**
     * Flag to stop tailing the log.
     */
    private AtomicBoolean tailing = new AtomicBoolean(true);

    /**
     * Our regex pattern.
     */
    private Pattern filterPattern =
            Pattern.compile("");

    /**
     * Creates a new log screen.
     */
    public LogsView() {

        // register to interal message bus
        EventBus.getInstance().register(this);

        // css that scales with resolution
        getStyleClass().add("generalTabBackground");
        // The tab style comes from the shared scaled style set, so its sizes follow the screen
        // resolution rather than fixed pixel values.
        setStyle(
                ScaledStyles.getInstance().getTabStyle()
        );

        logArea = new TextArea();

        // Consolas is chosen on Windows and the generic Monospaced family elsewhere, so log
        // columns line up on every platform.
        if (PlatformUtils.isWindows()) {
            logArea.setStyle("-fx-text-fill: #eeeeee;" +
                    "-fx-font-family: Consolas;");
        } else {
            logArea.setStyle("-fx-text-fill: #eeeeee;" +
                    "-fx-font-family: Monospaced;");
        }

        getChildren().add(logArea);

        // let it expand / fill the tab
        VBox.setVgrow(logArea, Priority.ALWAYS);

        // placeholder until the log has been loaded
        logArea.setText("Loading the log file... Please wait...");

        // The top margin of 26 separates the log area from the tab header, and the bottom margin
        // of 0 lets the button bar below sit close under it.
        VBox.setMargin(logArea, new Insets(26.0, 20.0, 0.0, 20.0));

        // layout'ish management
        BorderPane p = new BorderPane();
        getChildren().add(p);
        VBox.setMargin(p, new Insets(8.0, 20.0, 8.0, 20.0));

        HBox b = new HBox(16);
        p.setLeft(b);

        // clear log
        Button clearButton = new Button(Messages.getString("Logs.button_label_clear_log"));
        clearButton.setStyle(

                "-fx-font-size: 12;" +
                "-fx-background-radius: 0 0 0 0;" +
                "-fx-text-fill: #ffffff;" +
                "-fx-background-repeat: no-repeat;" +
                "-fx-background-position: center;" +
                "-fx-focus-color: transparent;" +
                "-fx-faint-focus-color: transparent; " +
                "-fx-border-color: #666666;" +
                "-fx-border-width: 1px 1px 1px 1px;" +
                "-fx-border-style: solid solid solid solid;" +
                "-fx-border-radius: 10 10 10 10;" +
                "-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;" +
                "-fx-background-insets: 0, 1, 2;" +
                "-fx-background-color: #666666;" +
                "-fx-background-radius: 10 10 10 10;"

        );

        // Clearing only empties the logger's data; the posted RefreshLogMessage is what empties
        // this view through onRefreshLogMsg.
        clearButton.setOnAction(event -> {
            Logger.getInstance().clear();
            EventBus.getInstance().post(new RefreshLogMessage());
        });

        b.getChildren().add(clearButton);

        // copy log
        Button copyButton = new Button(Messages.getString("Logs.button_label_copy_log"));
        copyButton.setStyle(

                "-fx-font-size: 12;" +
                        "-fx-background-radius: 0 0 0 0;" +
                        "-fx-text-fill: #ffffff;" +
                        "-fx-background-repeat: no-repeat;" +
                        "-fx-background-position: center;" +
                        "-fx-focus-color: transparent;" +
                        "-fx-faint-focus-color: transparent; " +
                        "-fx-border-color: #666666;" +
                        "-fx-border-width: 1px 1px 1px 1px;" +
                        "-fx-border-style: solid solid solid solid;" +
                        "-fx-border-radius: 10 10 10 10;" +
                        "-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;" +
                        "-fx-background-insets: 0, 1, 2;" +
                        "-fx-background-color: #666666;" +
                        "-fx-background-radius: 10 10 10 10;"

        );

        copyButton.setOnAction(event -> {
            // The whole log file is read on the FX thread, so a large log can freeze the UI while
            // it is copied.
            Platform.runLater(() -> {

                try {

                    // The clipboard receives the full file content, not the filtered text
                    // currently shown in the log area.
                    String content =
                            FileEncoder.readString(Logger.logFile.toFile().getAbsolutePath(),
                                    Charset.forName("UTF-8"));

                    final Clipboard clipboard = Clipboard.getSystemClipboard();
                    final ClipboardContent newClipboardContent = new ClipboardContent();
                    newClipboardContent.putString(content);
                    clipboard.setContent(newClipboardContent);

                    Dialogs.showInfo(MainStage.instance,
                            Messages.getString("Logs.msg_log_copied_clipboard"));

                } catch (IOException e) {

                    // A read failure is written to the log and also shown to the user with the
                    // file path, so the user can open the file by hand.
                    Logger.getInstance().error("System", "Could not copy " +
                            "log to clipboard, reason: " + e.getMessage());

                    Dialogs.showError(MainStage.instance,
                            Messages.getString("Logs.err_cannot_copy",
                                    Logger.logFile.toFile().getAbsolutePath()));

                }

            });
        });

        b.getChildren().add(copyButton);

        // filter functionality
        HBox hBox = new HBox();
        p.setRight(hBox);

        regexButton = new Button ("(.*)");
        NodeUtils.setFixedSize(regexButton, 36, 28);



        // The filter text is cleared before the mode toggles, so text typed for one mode is never
        // read as a filter in the other mode.
        regexButton.setOnAction(event -> {

            // reset
            filterText = "";
            // Setting the field text fires the text listener, which already runs applyFilter once;
            // the explicit call below reloads again with the new mode.
            filterField.setText("");

            // update
            toggleRegex();
            applyFilter(filterText);

        });

        // to show the tooltip sooner rather than waiting too long
        Tooltip tooltip = new Tooltip(Messages.getString("LogScreen.tooltip.toggle_regex"));
        // A show delay of 1 ms makes the tooltip appear almost at once instead of after the
        // default hover delay.
        tooltip.setShowDelay(new Duration(1));
        tooltip.setStyle("-fx-font-size: 12px;");
        regexButton.setTooltip(tooltip);

        // The saved mode is read before updateFilterStyle, so the button already shows the stored
        // state on its first paint.
        regexMode =
                Pref.getInstance().
                        isLogRegexMode();

        // filterField is still null at this point; updateFilterStyle defers its work to the FX
        // thread, and by then the field exists and gets the correct prompt.
        updateFilterStyle();
        hBox.getChildren().add(regexButton);
        HBox.setMargin(regexButton, new Insets(0, 6, 0, 0));

        filterField = new TextField();
        NodeUtils.setFixedSize(filterField, 170, 28);
        filterField.setPromptText(Messages.getString("Logs.filter_label") + "...");

        filterField.setStyle(

                "-fx-text-fill: #ffffff;" +
                        "-fx-background-color: #313131;  " +
                        "-fx-background-repeat: no-repeat;  " +
                        "-fx-background-position: 5 5;" +
                        "-fx-background-radius: 10;" +
                        "-fx-padding: 0 10 0 10;" +
                        "-fx-prompt-text-fill: derive(-fx-control-inner-background, -10%);"

        );

        p.getChildren().add(filterField);
        // Every keystroke calls applyFilter, which clears the log area and re-reads the whole file
        // from offset 0.
        filterField.textProperty().addListener((value, oldValue, newValue) -> {
            applyFilter(newValue);
        });
        hBox.getChildren().add(filterField);

        // Deferring the start lets the constructor finish and the view attach before the first
        // reader thread begins.
        Platform.runLater(() -> {
            startLogReader();
        });

    }

    /**
     * Toggles the regex filter mode on or off.
     */
    private void toggleRegex() {

        regexMode = !regexMode;

        // The new mode is saved at once, so the next LogsView opens in the same mode.
        Pref.getInstance().
                setLogRegexMode(regexMode);

        updateFilterStyle();

    }

    /**
     * Updates the filter button to look different when turned on or off.
     */
    private void updateFilterStyle() {

        // Runs later on the FX thread, so it is safe to call from the constructor before the
        // filter field exists; that is also why each control gets a null check.
        Platform.runLater(() -> {

            if (regexMode) {

                if (regexButton != null) {
                    regexButton.setStyle("-fx-background-color: #5a5a5a;" +
                            "-fx-background-radius: 10;-fx-text-fill: #ffffff; ");
                }

                if (filterField != null) {
                    filterField.setPromptText(Messages.
                            getString("Logs.filter_label") + " (Regex)...");
                }

            } else {

                if (regexButton != null) {
                    regexButton.setStyle("-fx-background-color: #313131;-fx-background-radius: 10;-fx-text-fill: #ffffff; ");
                }

                if (filterField != null) {
                    filterField.setPromptText(Messages.
                            getString("Logs.filter_label") + "...");
                }

            }

        });

    }

    /**
     * Applies the filter to the output list.
     * Will trigger a full reload of the log.
     *
     * @param filter The filter value.
     */
    private void applyFilter(String filter) {

        // In regex mode, an invalid pattern makes Pattern.compile throw here, before the state is
        // reset, so the view keeps its previous output until the pattern becomes valid.
        filterText = filter;

        // Plain mode does not use the pattern, so only regex mode compiles the text.
        if (regexMode) filterPattern = Pattern.compile(filter);

        // This thread only posts the reset to the FX thread; the reset itself runs on the FX
        // thread, where it cannot interleave with UI updates.
        Thread reloadThread = new Thread(() -> {

            // reset log output window
            Platform.runLater(() -> {

                startTime = System.currentTimeMillis();
                pendingText = "";
                // logOffset is set back to 0 on the FX thread; the lock keeps a late offset of
                // the old tail thread from overwriting the reset.
                logArea.clear();

                synchronized (this) {
                // reset log position
                logOffset = 0;

                // restart log tailing
                if (tailThread != null) tailThread.interrupt();
                tailThread = null;
                // The old tail thread sees it is no longer tailThread: it stops, and drops the
                // lines it still had in hand, so only the new thread fills the area.
                loadLog();
                }

            });

        });

        reloadThread.setDaemon(true);
        reloadThread.start();

    }

    /**
     * Cleans up, removes event handlers.
     */
    @Override
    public void dispose() {

        // unregister from message bus
        EventBus.getInstance().unregister(this);

        // stops reading the log file, if possible
        tailing.set(false);

        // The flag is lowered before the area is set to null; a tail thread that is still running
        // and appends later ends in the exception that is swallowed in tailLogFile.
        logArea.clear();
        logArea = null;

        getChildren().clear();

        super.dispose();

    }

    @Override
    public void onActivate() {

    }

    /**
     * Reaction to the "refresh log" message to clear this screen.
     *
     * @param msg Message with no contents.
     */
    @Subscribe
    public void onRefreshLogMsg(RefreshLogMessage msg) {
        // Only the visible text is cleared; logOffset stays put, so lines written after the clear
        // still appear, but earlier content is not re-read.
        logArea.clear();
    }

    /**
     * Initializes the log reader thread.
     */
    private void startLogReader() {

        System.err.println("init log");

        // The 200 ms wait runs on a daemon thread so the FX thread is not blocked, and the thread
        // cannot keep the JVM alive at exit.
        Thread initLogThread = new Thread(() -> {

            // delay a bit to guarantee filter has been loaded first in case
            // this view is being initialized too quickly
            DesktopUtils.sleep(200);

            Platform.runLater(() -> {
                // A filter typed in the first 200 ms has already started the tail thread; a view disposed meanwhile has no area.
                if (tailThread == null && logArea != null) {
                    logArea.clear();
                    loadLog();
                }
            });

        });

        initLogThread.setDaemon(true);
        initLogThread.start();

    }

    /**
     * Loads the log file and fills the log window. Consecutively
     * tail-reads the file until the user closes the Logs-View.
     */
    public void loadLog() {

        // Each call starts a new tail thread that reads from the current logOffset; callers must
        // reset the offset first if they want a full reload.
        tailThread = new Thread(() -> {
            tailLogFile(Logger.logFile);
        });

        tailThread.setDaemon(true);
        tailThread.start();

    }

    /**
     * Helper to find out if this string matches the regex.
     *
     * @param str Input string.
     * @param filter Filter text.
     * @return True if regex is found, or false.
     */
    final boolean matchesFilter(String str, String filter) {
        // Both parameters are ignored for the match; the precompiled filterPattern is used, so it
        // must already match filterText.
        return filterPattern.matcher(str).find();
    }

    /**
     * Tail the log file. Read non-present file content incrementally.
     * Stops tailing when user closes the Logs-View screen.
     *
     * @param f Log file.
     */
    private void tailLogFile(Path f) {

        Thread self = Thread.currentThread();
        try (RandomAccessFile logReader = new RandomAccessFile(f.toFile(), "r")) {

            String chunkData = "";

            Logger.getInstance().info("System", "Starting tailing " +
                    "log file for the Logs View screen...");

            // tail until we stop
            while (tailing.get() && tailThread == self) {
            
                // retrieve the current log length
                long logLength = logReader.length();

                // found new log data added?
                if (logLength > logOffset) {

                    // retrieve current position to continue parsing the file
                    logReader.seek(logOffset);

                    // fill our log window
                    while (logReader.getFilePointer() < logLength) {

                        // RandomAccessFile.readLine maps each byte to one char; the bytes are
                        // decoded again as UTF-8, the log file's encoding.
                        String lgLine = new String(logReader.readLine().getBytes(Charset.forName("ISO-8859-1")),
                                Charset.forName("UTF-8"));
                        
                        // need to filter it?
                        if (regexMode) {
                            // Matcher errors in regex mode are swallowed, so the line is kept
                            // rather than halting the tail loop.
                            try {
                                // A blank filter shows every line in either mode.
                                if (!filterText.isBlank() &&
                                        !matchesFilter(lgLine, filterText)) {
                                    continue;
                                }
                            } catch (Exception ex) {
                                // nop
                            }
                        } else {
                            // Plain mode is a case-insensitive substring test; for example, filter
                            // "err" keeps a line containing "ERROR".
                            if (!filterText.isBlank() &&
                                    !lgLine.toLowerCase().contains(filterText.toLowerCase())) {
                                continue;
                            }
                        }

                        // The lines are gathered into one string, so each pass makes a single
                        // appendText call on the FX thread instead of one per line.
                        chunkData += lgLine + "\n";

                    }

                    // append final log (even if its empty)
                    final String append = chunkData;
                    chunkData = "";

                    // The UI may be disposed while this runs, so append errors are ignored instead
                    // of ending the tail thread.
                    Platform.runLater(() -> {
                        try {
                            // ignore log UI errors silently
                            if (tailThread == self) logArea.appendText(append);
                        } catch (Exception ex) {
                            // nop
                        }
                    });

                    // wait a bit
                    DesktopUtils.sleep(100);

                    // and remember where we left off
                    synchronized (this) { if (tailThread == self) logOffset = logReader.getFilePointer(); }

                }

                // sleep a bit to reduce cpu times
                DesktopUtils.sleep(100);

            }

            Logger.getInstance().info("System", "Stopped tailing " +
                    "log file for the Logs View screen.");

        } catch (IOException e) {
            // Any I/O failure, including a missing log file, ends the tail thread for good;
            // nothing restarts it until applyFilter or loadLog runs again.
            e.printStackTrace();
        }

    }

}
