/*
 * Writes the stage's combined snapshot from createSnapshot to the chosen file as PNG, converting
 * the FX image to an AWT image first for ImageIO; write failures are only printed.
 */
package app.frames;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javafx.embed.swing.SwingFXUtils;

import javax.imageio.ImageIO;

class SaveSnapshotRunnable implements Runnable {
	final SaveSnapshotHandler handler;
	private final File file;

	SaveSnapshotRunnable(SaveSnapshotHandler inHandler, File inFile) {
		handler = inHandler;
		file = inFile;
	}

	@Override
	public void run() {
		BufferedImage bufferedImage = null;
		try {
			bufferedImage = SwingFXUtils.fromFXImage(handler.stage.createSnapshot(), null);
			ImageIO.write(bufferedImage, "png", file);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
