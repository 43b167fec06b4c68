/*
 * Configures a flow action that asks for a window to be activated by posting an
 * ActivateWindowEvent on the EventBus, built from two text tokens and an operator key. The options
 * kTC, kTi and kO are the shared state. The rows made by buildContent write user edits into them
 * through callbacks, and execute reads them back, resolves variables against the result sink and
 * packs them into one event payload. createToolbarNode adds a button that opens a ToolWindow over
 * its window when that window is a TouchObjectFrame or FlowEditorStage and no ToolWindow is
 * showing yet.
 */
package app.clipboard.actions;

import app.actions.windows.events.ActivateWindowEvent;
import app.core.model.ListItem;
import app.core.flow.ResultSink;
import app.core.logging.Logger;
import app.core.options.OptionsPane;
import app.core.options.action.BaseAction;
import app.core.options.action.ToolbarBuilder;
import app.frames.Messages;
import app.frames.TouchObjectFrame;
import app.frames.FlowEditorStage;
import app.buttons.ToolWindow;
import app.http.DesktopUtils;
import app.http.EventBus;
import app.http.VariableResolver;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class ActivateProcessAction extends BaseAction {
	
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
	 * Static list shared by every instance, with keys 0, 1 and 2. Key 0 has an empty label. The
	 * chosen key is stored in kO and becomes the first field of the event payload.
	 */
	private static final ArrayList<ListItem> operatorOptions = new ArrayList<ListItem>();
	static {
		operatorOptions.add(new ListItem(0, ""));
		operatorOptions.add(new ListItem(1, "AND"));
		operatorOptions.add(new ListItem(2, "OR"));
	}

	/**
	 * Core constructor
	 */
	public ActivateProcessAction() {
		setProperty("kActionType", "WIN_ACTIVATE_WINDOW");
		setProperty("kName", "Activate Process");
		// kName is fixed text, while kMN is looked up through Messages.
		setProperty("kMN", Messages.getString("Action.windows_activate_process"));
		setProperty("kCI", 5003);
		setProperty("kColorIndex", 2);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kISC", false);
		setProperty("link_ref", "activate_application");
		// Both tokens start empty, so a new action logs an error and posts nothing until a token
		// is entered.
		initOption("kTC", "");
		initOption("kTi", "");
		initOption("kO", 0);
	}

	@Override
	public void execute(ResultSink resultSink) {
		
		String mainTitle = (String) this.getOption("kTC");
		String title = (String) this.getOption("kTi");
		int operator = (int) this.getOption("kO");
		
		// Strict injection 
		mainTitle = VariableResolver.resolve(mainTitle, resultSink);
		// Both tokens are resolved before the blank check, so a token whose variables resolve to
		// blank text counts as empty.
		title = VariableResolver.resolve(title, resultSink);
		
		// Invalid
		if(mainTitle.isBlank() && title.isBlank()) {
			// Runs only when both tokens are blank; one non-blank token is enough to post the
			// event.
			Logger.getInstance().error("Utilities", "Cannot activate a Window with an empty tokens.");
			return;
		}
		
		// Create the event object
		ActivateWindowEvent event = new ActivateWindowEvent(
				Integer.toString(operator) + "\u001e" + mainTitle + "\u001e" + title
		);
		
		// Submit
		EventBus.getInstance().post(event);
	}

	//CHECKSTYLE:OFF
	public HBox buildContent(int width, int height, int centerX, int centerY, int offsetY) {
		
		// The size and position parameters are not used; the rows are stacked in a VBox that is
		// wrapped in an HBox.
		HBox hbox = new HBox();
		VBox vbox = new VBox();
		hbox.getChildren().add(vbox);
		
		// The call order here is the top-to-bottom display order of the rows.
		addPrefixRow(vbox);
		addTokenRow(vbox);
		addOperatorRow(vbox);
		addTitleRow(vbox);
		
		return hbox;
	}
	
	/**
	 * Populate the header with description of the option
	 */
	private void addPrefixRow(VBox container) {
		OptionsPane row = new OptionsPane(this, 1, false);
		row.addLabel(1, Messages.getString("ActivateWindowAction.prefix"), true);
		container.getChildren().add(row);
	}
	
	/**
	 * Main Title Token properties
	 */
	private void addTokenRow(VBox container) {
		OptionsPane row = new OptionsPane(this, 3, false);
		row.addLabel(1, Messages.getString("ActivateWindowAction.label_process_token"), true);
		// Each edit is written straight into kTC, so the next execute sees the latest text.
		row.addTextField(2, (String)getOption("kTC"), c -> {
			setOption("kTC", c);
		});
		container.getChildren().add(row);
	}
	
	/**
	 * Operator properties
	 */
	private void addOperatorRow(VBox container) {
		OptionsPane row = new OptionsPane(this, 3, false);
		// The combo box preselects the entry in operatorOptions whose key equals kO, and a
		// selection stores that entry's key back into kO.
		row.addComboBox(
				2, 
				ListItem.class, 
				ListItem.findByKey((int)getOption("kO"), operatorOptions), 
				operatorOptions,
				c -> {
					setOption("kO", c.getKey());
				});
		container.getChildren().add(row);
	}
	
	/**
	 * Title Token properties
	 */
	private void addTitleRow(VBox container) {
		
		OptionsPane row = new OptionsPane(this, 2, true);
		row.addLabel(1, Messages.getString("ActivateWindowAction.label_title_token"), true);
		row.addTextField(2, (String)getOption("kTi"), c -> {
			// Writes the title token into kTi, which execute reads as the third payload field.
			setOption("kTi", c);
		});
		container.getChildren().add(row);
	}

	/**
	 * Create button for launching Active Process utility
	 */
	@Override
	public Node createToolbarNode() {
		
		// Assemble the toolbar and finish
		return new ToolbarBuilder(this).start().addSpacing().addDivider().addButton(
				Messages.getString("Tools.label_show_current_processes"), 
				"icon_toolbox_show_processes.png",
				(button, event) -> {

					// The button's own window decides the branch; for a window of any other type
					// the click does nothing.
					Window stage = button.getScene().getWindow();

					// Invoke Process Tool Window
					if (stage instanceof TouchObjectFrame) {
						
						// The static isShowing flag is shared by all ToolWindows, so at most one
						// is opened from here; when it is set, only a console line is printed.
						if(ToolWindow.isShowing.get()) {
							System.out.println("PROCESS - Already showing");
						}else{
							
							ToolWindow toolWindow = new ToolWindow();
							toolWindow.initOwner(stage);
							
							// centerIn takes the tool window's 700 by 400 size and the owner's
							// position and size, and returns the top-left point used below.
							Point l = DesktopUtils.centerIn(
									700, 
									400, 
									stage.getX(), 
									stage.getY(), 
									stage.getWidth(),
									stage.getHeight());
							toolWindow.setX(l.x);
							toolWindow.setY(l.y);
							toolWindow.show();
						}
						

					// Invoke Process Tool Window
					} else if (stage instanceof FlowEditorStage) {

						// Same steps as the TouchObjectFrame branch, applied to a flow editor
						// window.
						if(ToolWindow.isShowing.get()) {
							System.out.println("PROCESS - Already showing");
						}else{
							
							ToolWindow toolWindow = new ToolWindow();
							toolWindow.initOwner(stage);
							
							Point l = DesktopUtils.centerIn(
									700, 
									400, 
									stage.getX(), 
									stage.getY(), 
									stage.getWidth(),
									stage.getHeight());
							toolWindow.setX(l.x);
							toolWindow.setY(l.y);
							toolWindow.show();
						}
					}
				}).build();
	}
	//CHECKSTYLE:ON


	/**
	 * Set the Main Title Token setting
	 * @param mainTitleToken
	 */
	public void setProcessToken(String mainTitleToken) {
		// Writes the same kTC option that the token row edits.
		setOption("kTC", mainTitleToken);
	}

	@Override
	public Pane createOptionsPane(int width, int height, int centerX, int centerY, int offsetY) {
		// The HBox from buildContent is returned as the options Pane.
		return buildContent(width, height, centerX, centerY, offsetY);
	}
}
