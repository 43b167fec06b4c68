package app.core.importer;

import app.core.common.AppDirectories;
import app.core.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Imports files named on the command line: images are copied into the icons folder and icon
 * packs (zip files of images) are unpacked there. main() queues the files before the toolkit
 * starts; the main window imports them a few seconds after it is built.
 */
public class FileImporter {

    private static final String[] IMAGE_TYPES = {".png", ".jpg", ".jpeg", ".gif"};

    private static FileImporter instance;

    /**
     * Files queued by importFile; only touched under this instance's lock.
     */
    private final List<File> pending = new ArrayList<>();

    public static synchronized FileImporter getInstance() {
        if (instance == null) {
            instance = new FileImporter();
        }
        return instance;
    }

    public static FileImporter get() {
        return getInstance();
    }

    /**
     * Queues the argument for import when it names an existing image or zip file.
     *
     * @return true when the argument was queued
     */
    public synchronized boolean importFile(String arg) {
        if (arg == null) {
            return false;
        }
        File file = new File(arg);
        // Chosen by file name extension only, case ignored; a folder or a missing path is refused.
        if (!file.isFile() || !(isImage(file.getName()) || isZip(file.getName()))) {
            return false;
        }
        // Queuing the same file twice imports it twice; the second copy replaces the first.
        pending.add(file);
        return true;
    }

    public synchronized List<File> getPending() {
        return new ArrayList<>(pending);
    }

    /**
     * Imports every queued file and empties the queue.
     */
    public void importPending() {
        List<File> files;
        // The queue is swapped out under the lock and copied outside it, so importFile is not
        // blocked by slow copies; files queued meanwhile wait for the next call.
        synchronized (this) {
            files = new ArrayList<>(pending);
            pending.clear();
        }
        for (File file : files) {
            try {
                int count;
                if (isZip(file.getName())) {
                    count = importIconPack(file);
                } else {
                    importImage(file);
                    count = 1;
                }
                Logger.getInstance().info("Import", "Imported " + count + " image(s) from " + file.getAbsolutePath());
            } catch (IOException e) {
                Logger.getInstance().error("Import", "Could not import " + file.getAbsolutePath() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Copies one image into the icons folder, replacing a file of the same name.
     */
    public void importImage(File image) throws IOException {
        // Only the file name is kept, so an image of the same name is overwritten.
        Path target = iconsFolder().resolve(image.getName());
        Files.copy(image.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Unpacks the images of a zip file into the icons folder (folders inside the zip are
     * flattened; other files are skipped).
     *
     * @return the number of images written
     */
    public int importIconPack(File zip) throws IOException {
        Path icons = iconsFolder();
        int count = 0;
        try (InputStream in = Files.newInputStream(zip.toPath()); ZipInputStream zin = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                // Only the last part of the entry path is used, so two entries with the same file
                // name overwrite each other and the last one wins.
                String name = new File(entry.getName()).getName();
                if (entry.isDirectory() || name.startsWith(".") || !isImage(name)) {
                    continue;
                }
                // Reads only the current entry from zin; getNextEntry then moves on to the next
                // one.
                Files.copy(zin, icons.resolve(name), StandardCopyOption.REPLACE_EXISTING);
                count++;
            }
        }
        return count;
    }

    private static Path iconsFolder() throws IOException {
        Path icons = Path.of(AppDirectories.getIconsFolder());
        // Run on every call; does nothing when the folder already exists.
        Files.createDirectories(icons);
        return icons;
    }

    /**
     * True for the image types the icons folder holds.
     */
    public static boolean isImage(String name) {
        // Locale.ROOT, so the lowercasing does not depend on the default locale.
        String lower = name.toLowerCase(Locale.ROOT);
        for (String type : IMAGE_TYPES) {
            if (lower.endsWith(type)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isZip(String name) {
        return name.toLowerCase(Locale.ROOT).endsWith(".zip");
    }
}
