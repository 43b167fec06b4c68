package app.clipboard.actions;

import app.core.flow.ResultSink;
import app.core.logging.Logger;
import app.core.options.OptionsPane;
import app.core.options.action.BaseAction;
import app.frames.Messages;
import app.http.DesktopUtils;
import app.http.VariableResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Pane;

/**
 * Flow action that loads an image file and puts it on the system clipboard through JavaFX.
 */
public class CopyImageToClipboardAction extends BaseAction {

	/**
	 * Define which action is allowed in which Flow Element Team
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	/**
	 * Set by the FX-thread task once the clipboard has been written; execute polls it to wait for
	 * that result.
	 */
	private AtomicBoolean imageCopied = new AtomicBoolean(false);
	
	/**
	 * Core constructor
	 */
	public CopyImageToClipboardAction() {
		setProperty("kActionType", "COPY_IMAGE_CLIPBOARD");
		setProperty("kName", "Copy image to clipboard");
		setProperty("kMN", Messages.getString("TouchObjectFrame.MenuItem_image_to_clipboard"));
		setProperty("kCI", 5002);
		setProperty("kColorIndex", 2);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
		setProperty("link_ref", "image_to_clipboard");
		initOption("KEY_IP", "");
	}
	
	/**
	 * Short summary with the action name and image path
	 */
	@Override
	public String describe(int maxLength) {
		
		String imagePath = (String) this.getOption("KEY_IP");
		// Strict injection 
		imagePath = VariableResolver.resolve(imagePath, null);
		
		return "(" + getProperty("kName") + ") " + imagePath;
	}

	@Override
	public void execute(ResultSink resultSink){

		String imagePath = (String) this.getOption("KEY_IP");
		
		// Strict injection 
		imagePath = VariableResolver.resolve(imagePath, resultSink);
		
		File sourceFile = new File(imagePath);
		if(sourceFile.exists()){

			// Reset before posting the copy, so the wait cannot end on a stale true from an
			// earlier run.
			imageCopied.set(false);
			
			// Methods only work in FX thread
			Platform.runLater(()-> {
				try {
					// Create the image
					Image image = new Image(sourceFile.toURI().toString());
					
					// Create a JavaFX Clipboard instance
					Clipboard clipboard = Clipboard.getSystemClipboard();

					// Create a JavaFX ClipboardContent instance
					ClipboardContent content = new ClipboardContent();

					// Add the JavaFX Image to the ClipboardContent
					content.putImage(image);

					// Set the JavaFX ClipboardContent to the Clipboard (throws for a file that is no image)
					clipboard.setContent(content);
				} finally {
					// Flip the flag, also when the copy failed, so the wait below ends
					imageCopied.set(true);
				}
			});
			
			// Await
			while(!imageCopied.get()) {
				DesktopUtils.sleep(10);
			}
			
		}else{
			Logger.getInstance().error("Actions", "File does not exist. Cannot copy image to the clipboard.");
		}
	}

	//CHECKSTYLE:OFF
	@Override
	public Pane createOptionsPane(int width, int height, int centerX, int centerY, int offsetY) {
		
		
		
		// Prepare the file extensions array
		ArrayList<String> extensions = new ArrayList<String>();
		// The chooser offers only these three extensions, but execute accepts any existing file.
		extensions.add("*.jpg");
		extensions.add("*.png");
		extensions.add("*.gif");
		
		// Prepare the holder
		OptionsPane opt = new OptionsPane(this);
			

		opt.addPrefix(1, Messages.getString("CopyImageToClipboardAction.prefix_copy_image"));
		opt.addFileChooser(3, (String)getOption("KEY_IP"),  extensions, c -> {
			setOption("KEY_IP", c);
		}, 1);
		
		return opt;
	}
	//CHECKSTYLE:ON
	
	/**
	 * Confirm current file path
	 */
	public String getFilePath() {
		return (String) this.getOption("KEY_IP");
	}
	
	/**
	 * Assign a new file path for this action
	 */
	public void setFilePath(String newFilePath) {
		setOption("KEY_IP", newFilePath);
	}
	
}
