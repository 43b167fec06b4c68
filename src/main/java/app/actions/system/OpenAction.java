package app.actions.system;

import app.core.flow.ResultSink;
import app.core.logging.Logger;
import app.core.options.OptionsPane;
import app.core.options.action.BaseAction;
import app.http.DesktopUtils;
import app.http.PlatformUtils;
import app.http.VariableResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.Pane;

/**
 * Button action that starts a program (a file path) or opens a URL (text with a scheme, such as
 * "https://") in the system browser. The target is option "kPath" and may hold Value tokens.
 */
public class OpenAction extends BaseAction {

    public OpenAction() {
        setProperty("kActionType", "SYSTEM_OPEN");
        setProperty("kName", "Open");
        setProperty("kCI", 5003);
        setProperty("kColorIndex", 2);
        setProperty("kIsEvent", false);
        initOption("kPath", "");
    }

    public OpenAction(String target) {
        this();
        setTarget(target);
    }

    public String getTarget() {
        return (String) getOption("kPath");
    }

    public void setTarget(String target) {
        setOption("kPath", target);
    }

    /**
     * @return true when the target is a URL rather than a file
     */
    public static boolean isUrl(String target) {
        return target.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*") || target.startsWith("mailto:");
    }

    @Override
    public void execute(ResultSink resultSink) {
        // Tokens are resolved before the URL test, so a token may expand to a URL. Surrounding
        // spaces are dropped.
        String target = VariableResolver.resolve(getTarget(), resultSink).trim();
        if (target.isEmpty()) {
            Logger.getInstance().error("Actions", "Nothing to open: the target is empty.");
            return;
        }
        if (isUrl(target)) {
            DesktopUtils.openUrl(target);
            return;
        }
        // A relative path is resolved against this process's working directory.
        File file = new File(target);
        if (!file.exists()) {
            Logger.getInstance().error("Actions", "Cannot start " + target + ": the file does not exist.");
            return;
        }
        try {
            // The started program's working directory is the folder of the file.
            new ProcessBuilder(command(file)).directory(file.getAbsoluteFile().getParentFile()).start();
            Logger.getInstance().info("Actions", "Started " + target);
        } catch (Exception e) {
            Logger.getInstance().error("Actions", "Cannot start " + target + ": " + e.getMessage());
        }
    }

    /**
     * The command that starts the file the way the system's file manager would.
     */
    static List<String> command(File file) {
        List<String> cmd = new ArrayList<>();
        String path = file.getAbsolutePath();
        if (PlatformUtils.isWindows()) {
            cmd.add("cmd");
            cmd.add("/c");
            cmd.add("start");
            // start takes its first quoted argument as the window title. The empty title keeps a
            // quoted path from being taken for it.
            cmd.add("");
            cmd.add(path);
        } else if (PlatformUtils.isMac()) {
            cmd.add("open");
            cmd.add(path);
        } else if (file.isFile() && file.canExecute()) {
            // On other systems an executable file runs directly, and anything else is handed to
            // xdg-open.
            cmd.add(path);
        } else {
            cmd.add("xdg-open");
            cmd.add(path);
        }
        return cmd;
    }

    @Override
    public String describe(int maxLength) {
        return app.http.TextShortener.shorten(getTitle() + " " + getTarget(), maxLength);
    }

    @Override
    public Pane createOptionsPane(int width, int height, int centerX, int centerY, int offsetY) {
        OptionsPane opt = new OptionsPane(this);
        ArrayList<String> extensions = new ArrayList<>();
        extensions.add("*.*");
        opt.addPrefix(1, getTitle());
        opt.addFileChooser(2, getTarget(), extensions, c -> setTarget(c), 1);
        return opt;
    }
}
