package app.diag;

import app.core.common.AppDirectories;
import app.core.logging.Logger;
import app.core.messages.BackupDoneMsg;
import app.core.messages.HideBusyScreenMsg;
import app.core.messages.ShowBusyScreenMsg;
import app.frames.Messages;
import app.http.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Quick-actions item "Create backup": zips the data folder (without the backups and temp
 * folders) into backups/backup_&lt;date&gt;.zip on a worker thread, then posts BackupDoneMsg on the
 * FX thread.
 */
public class CreateBackupHandler implements EventHandler<ActionEvent> {

    /**
     * @param stage the main window the menu item belongs to; the backup itself needs nothing from
     *              it (MainStage reloads its settings tab on BackupDoneMsg)
     */
    public CreateBackupHandler(MainStage stage) {
    }

    @Override
    public void handle(ActionEvent event) {
        EventBus.get().post(new ShowBusyScreenMsg(Messages.get("Backup.msg_creating")));
        Thread worker = new Thread(() -> {
            try {
                File zip = createBackup();
                Logger.get().log("Backup", "Backup created: " + zip.getAbsolutePath());
            } catch (IOException e) {
                Logger.get().logImportant("Backup", "Creating the backup failed: " + e.getMessage(), true);
            }
            // This runs after the try/catch, so the busy screen is hidden on both success and
            // IOException.
            EventBus.get().post(new HideBusyScreenMsg());
            // Posted through Platform.runLater so the BackupDoneMsg subscribers run on the FX
            // thread, not on the backup thread.
            Platform.runLater(() -> EventBus.get().post(new BackupDoneMsg()));
        }, "backup");
        // A daemon thread does not keep the JVM alive, so exiting during a backup is not blocked.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Writes the zip and returns it.
     */
    public static File createBackup() throws IOException {
        // All three paths are absolute and normalized, so the Path.startsWith checks below compare
        // the same form of path.
        Path data = Path.of(AppDirectories.getDataFolder()).toAbsolutePath().normalize();
        Path backups = Path.of(AppDirectories.getBackupsFolder()).toAbsolutePath().normalize();
        Path temp = Path.of(AppDirectories.getTempFolder()).toAbsolutePath().normalize();
        Files.createDirectories(backups);
        // The stamp has second resolution, and names built from it sort in time order.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        Path zip = backups.resolve("backup_" + stamp + ".zip");

        List<Path> files;
        // Files.walk keeps directory handles open until the stream is closed, hence the
        // try-with-resources.
        try (Stream<Path> walk = Files.walk(data)) {
            // Backups and temp are skipped, so older backups and the zip being written are never
            // packed into the new one.
            files = walk.filter(Files::isRegularFile)
                    .filter(p -> !p.startsWith(backups) && !p.startsWith(temp))
                    .collect(Collectors.toList());
        }
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zout = new ZipOutputStream(out)) {
            for (Path file : files) {
                // Entry names are relative to the data folder and always use '/', e.g.
                // "pages\a.json" on Windows becomes "pages/a.json".
                zout.putNextEntry(new ZipEntry(data.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zout);
                zout.closeEntry();
            }
        }
        return zip.toFile();
    }
}
