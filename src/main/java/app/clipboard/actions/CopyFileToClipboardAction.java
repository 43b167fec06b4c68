/*
 * Puts one file, named by the KEY_IP path option, on the system clipboard as a one-element file
 * list through the AWT Toolkit and FileTransferable. The options pane sets the path with a file
 * chooser, and execute resolves variables in it first. A path that does not exist is logged as an
 * error and the clipboard is left unchanged.
 */
package app.clipboard.actions;

import app.core.flow.FileTransferable;
import app.core.flow.ResultSink;
import app.core.logging.Logger;
import app.core.options.OptionsPane;
import app.core.options.action.BaseAction;
import app.frames.Messages;
import app.http.VariableResolver;

import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javafx.scene.layout.Pane;

public class CopyFileToClipboardAction extends BaseAction{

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
	 * Core constructor
	 */
	public CopyFileToClipboardAction() {
		// kName is fixed English text, while kMN is looked up through Messages.
		setProperty("kActionType", "COPY_FILE_CLIPBOARD");
		setProperty("kName", "Copy file to clipboard");
		setProperty("kMN", Messages.getString("TouchObjectFrame.MenuItem_file_to_clipboard"));
		setProperty("kCI", 5002);
		setProperty("kColorIndex", 2);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kISC", false);
		setProperty("link_ref", "file_to_clipboard");
		initOption("KEY_IP", "");
	}
	
	@Override
	public void execute(ResultSink resultSink){

		String filePath = (String) this.getOption("KEY_IP");
		
		// Strict injection 
		filePath = VariableResolver.resolve(filePath, resultSink);
		
		// Check existence
		File sourceFile = new File(filePath);
		// exists() is also true for a directory, which then goes on the clipboard the same way.
		if(sourceFile.exists()){

			// Create the new clip
			List<File> files = new ArrayList<File>();
			// The list holds exactly this one file.
			files.add(sourceFile);
			
			FileTransferable transferable = new FileTransferable(files);
			// No ClipboardOwner is passed, so nothing is notified when other content replaces this
			// clip.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);

			// The logged path is the resolved one, not the raw option text.
			Logger.getInstance().info("Action Flow", "Copied file " + filePath + " to clipboard");

		}else{
			Logger.getInstance().error("Actions", "File does not exist. Cannot copy file to the clipboard.");
		}
	}

	//CHECKSTYLE:OFF
	@Override
	public Pane createOptionsPane(int width, int height, int centerX, int centerY, int offsetY) {
		
		
		
		// Prepare the file extensions array
		ArrayList<String> extensions = new ArrayList<String>();
		// "*.*" lets the chooser accept any file.
		extensions.add("*.*");
		
		// Prepare the holder
		OptionsPane opt = new OptionsPane(this);
			

		opt.addPrefix(1, Messages.getString("CopyFileToClipboardAction.prefix_copy_file"));
		// The chosen path is written straight into KEY_IP and is resolved only when execute runs.
		opt.addFileChooser(3, (String)getOption("KEY_IP"),  extensions, c -> {
			setOption("KEY_IP", c);
		}, 1);
		
		return opt;
	}
	//CHECKSTYLE:ON
}
