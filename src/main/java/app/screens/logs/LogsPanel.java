package app.screens.logs;

import app.core.logging.Logger;
import app.frames.Messages;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Side panel of the Logs tab: where the log file is and the log level in use.
 */
public class LogsPanel extends VBox {

    private final Label pathLabel = new Label();
    private final Label levelLabel = new Label();

    public LogsPanel() {
        setSpacing(8);
        setPadding(new Insets(20));
        setPrefWidth(260);
        pathLabel.setWrapText(true);
        pathLabel.setStyle("-fx-text-fill: #bbbbbb;");
        levelLabel.setStyle("-fx-text-fill: #bbbbbb;");
        getChildren().addAll(new Label(Messages.get("LogsPanel.label_file")), pathLabel,
                new Label(Messages.get("LogsPanel.label_level")), levelLabel);
        update();
    }

    /**
     * Shows the current log file and level.
     */
    public void update() {
        // The absolute path is resolved against the working directory when the log path is
        // relative.
        pathLabel.setText(String.valueOf(Logger.logFile.toAbsolutePath()));
        // The enum name loses its prefix, for example LOG_LEVEL_INFO is shown as INFO.
        levelLabel.setText(Logger.get().getLogLevel().name().replace("LOG_LEVEL_", ""));
    }

    /**
     * Package-private, so code in this package can read what update() wrote.
     */
    String getPathText() {
        return pathLabel.getText();
    }

    String getLevelText() {
        return levelLabel.getText();
    }
}
