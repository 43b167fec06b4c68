/*
 * Hosts the undecorated editor window for either a global event run or a flow, depending on
 * EditorMode. A category grid on the left supplies action templates. The center pane holds a name
 * field and, for events, event, cooldown and queue-lane fields, above tabs with a trigger action
 * list and, for events only, a cooldown action list. The constructor builds this layout, then
 * fills the controls from the EventRun or FlowNode passed in, or with empty defaults. Scene key
 * presses drive search filtering, deletion, copy and paste on the selected tab, and Save validates
 * the input before handing it to the EditorCallback. computeIndents gives each action row its
 * depth and offset, both for the lists and for the snapshot image.
 */
package app.frames;

import app.action.data.ActionData;
import app.actions.choices.logic.ChoiceEnd;
import app.actions.choices.logic.ChoiceStart;
import app.actions.control.logic.BlockEnd;
import app.actions.control.logic.ElseBlock;
import app.actions.control.logic.FlowRef;
import app.actions.control.logic.IfStart;
import app.actions.control.logic.ScopeEnd;
import app.actions.control.logic.ScopeStart;
import app.actions.control.logic.WhileStart;
import app.actions.control.logic.WhileStartAlias;
import app.actions.control.values.RootBoundaryAction;
import app.actions.control.values.SelectableAction;
import app.actions.control.values.SingleValueAction;
import app.actions.counters.CounterAction;
import app.actions.groups.logic.BlockEndAlt;
import app.actions.groups.logic.GroupStart;
import app.actions.misc.Trailer;
import app.actions.misc.TrailerBoundary;
import app.core.controls.FlowTextField;
import app.core.dialogs.Alerts;
import app.core.editor.actions.Action;
import app.core.editor.actions.ActionCatalog;
import app.core.base.grid.CategoryGrid;
import app.core.base.grid.ExtraOptions;
import app.core.base.grid.ViewAction;
import app.core.editor.actions.events.ActionEnabledEvent;
import app.core.editor.actions.events.RedrawActionsEvent;
import app.core.layout.ActionLayout;
import app.core.logging.Logger;
import app.core.modes.EditorMode;
import app.core.theme.ThemeManager;
import app.core.utilities.AppContext;
import app.core.utilities.Pref;
import app.core.utilities.SnapshotBuilder;
import app.diag.MainStage;
import app.http.AppSettings;
import app.http.DesktopUtils;
import app.http.EventBus;
import app.http.NodeUtils;
import app.http.PlatformUtils;
import app.http.ResourceLoader;
import app.http.StageLayout;
import app.integrations.devices.events.actions.DeviceBoundaryAction;
import app.integrations.devices.events.actions.DeviceTriggerAction;
import app.model.events.EventRun;
import app.model.flows.FlowNode;
import app.model.flows.FlowRegistry;
import app.buttons.ToolWindow;
import app.plugins.ColorPluginEvent;
import app.plugins.event.PluginEvent;

import com.google.common.eventbus.Subscribe;

import java.awt.GraphicsEnvironment;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;
import javafx.util.Duration;
import javafx.util.Pair;

import org.json.JSONArray;

public class FlowEditorStage extends AppStage {

	/**
	 * Minimum window size in pixels; also the floor applied to the saved size when the window
	 * opens.
	 */
	public static double DEFAULT_WIDTH = 1142;
	public static double DEFAULT_HEIGHT = 667;

	// the GUI elements
	private Scene scene;
	private BorderPane borderPane;
	private VBox eventSetupBox;
	
	// shared variables
	public AtomicBoolean busy= new AtomicBoolean(false);
	/**
	 * Decides which controls exist: any mode other than FOR_FLOWS adds the event, cooldown and
	 * queue-lane fields and the cooldown tab.
	 */
	EditorMode mode = EditorMode.FOR_GLOBAL_EVENT_RUNS; // default

	// controls for the flow properties
	private FlowTextField nameField;
	private FlowTextField cooldownField;
	private ComboBox<String> queueLaneBox;
	/**
	 * Action built from the event chosen in the combo box, or taken from the edited EventRun; it
	 * is shown in the event setup box and passed to onSave.
	 */
	private Action currentAction;
	private ComboBox<ViewAction> eventBox;
	/**
	 * The EventRun or FlowNode being edited, or null for a new entry.
	 */
	private Object original = null;
	private boolean isNew = false;
	private Label titleLabel;

	/**
	 * Holds the single rendered row of currentAction inside eventSetupBox; a new box replaces it
	 * on each event selection.
	 */
	private VBox actionBox = new VBox();

	CategoryGrid searchBar;

	/**
	 * Actions run on trigger; shown in the first tab and present in both modes.
	 */
	private ExtraOptions triggerActionList;

	/**
	 * Created only when the mode is not FOR_FLOWS, so it stays null in flow mode and the code
	 * checks for that before using it.
	 */
	private ExtraOptions cooldownActionList;

	private TabPane tabPane;

	/**
	 * Receives onSave or onCancel; may be null, in which case Save and Cancel only close the
	 * window.
	 */
	private EditorCallback callback = null;

	/**
	 * Order matters here: the center pane must be built before the population code further down,
	 * because it creates the name, cooldown and queue controls and both action lists that code
	 * reads.
	 */
	public FlowEditorStage(Object inOriginal, EditorMode inMode, EditorCallback inCallback) {
		setMinSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
		mode = inMode;
		original = inOriginal;
		isNew = inOriginal == null;
		callback = inCallback;
		
		// Registers the @Subscribe handlers at the end of this class; dispose unregisters them.
		EventBus.getInstance().register(this);
		AppContext.getInstance().init();

		initStyle(StageStyle.UNDECORATED);

		StackPane myPane = new StackPane();
		NodeUtils.bindStage(myPane, this);
		myPane.getStylesheets().add("frames.css");
		myPane.getStyleClass().add("baseStage");
		myPane.getStylesheets().add("/resources/colorpicker.css");
		myPane.setStyle(ThemeManager.getInstance().getStyle());
		
		borderPane = new BorderPane();
		borderPane.setBottom(createButtonBar());
		// Only FOR_GLOBAL_EVENT_RUNS gets the events title; any other mode uses the flows title.
		BorderPane bar = createTitleBar(this, mode == EditorMode.FOR_GLOBAL_EVENT_RUNS ? Messages.getString("FlowEditor.Title_for_Events") : Messages.getString("FlowEditor.Title_for_Flows"));
		attachDragHandlers(bar);
		borderPane.setTop(bar);
		borderPane.setLeft(createLeftPane());
		borderPane.setCenter(createCenterPane());
		
		// The saved size is clamped: height is first capped at the usable screen height, then both
		// are raised to the defaults. A saved 900 by 2000 on a screen with 1040 usable height
		// becomes 1142 by 1040; on a screen shorter than 667 the default height still wins, since
		// the floor is applied last.
		Rectangle2D screenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		double maxHeight = screenBounds.getHeight();
		double w = AppSettings.getInstance().getDouble("FlowEditorWidth", DEFAULT_WIDTH);
		double h = AppSettings.getInstance().getDouble("FlowEditorHeight", DEFAULT_HEIGHT);
		h = Math.min(h, maxHeight);
		if (w < DEFAULT_WIDTH) {
			w = DEFAULT_WIDTH;
		}
		if (h < DEFAULT_HEIGHT) {
			h = DEFAULT_HEIGHT;
		}
		
		setSize(w, h);
		myPane.getChildren().add(borderPane);
		scene = new Scene(myPane, w, h);
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);
		java.awt.Point loc = DesktopUtils.pointCentered(MainStage.instance, w, h);
		setX(loc.x);
		setY(loc.y);
		
		// Prints the target of Space presses that are not yet consumed to standard output; the
		// event itself is not consumed and keeps going.
		scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			if (event.getCode() == KeyCode.SPACE) {
				if (!event.isConsumed()) {
					System.out.println(event.getTarget());
				}
				
			}
		});
		// Handles every key press on the scene and consumes it at the end, except when Enter
		// returns early on a blank search field.
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			public void handle(KeyEvent e) {
				if (e.getCode() == KeyCode.ESCAPE) {
					
					// Escape first lets the selected list close its own search; otherwise a blank
					// search field closes the window (if not busy and the preference allows it),
					// while non-blank text clears the filter instead.
					if (!getSelectedList().isSearchActive()) {
						String text = "";
						if (searchBar != null) {
							TextField field = searchBar.getField();
							if (field != null) {
								text = field.getText();
							}
						}
						if(text.isBlank()) {
							if (!busy.get() && Pref.getInstance().isEscapeToClose()) {
								saveWindowSize();
								hide();
								dispose();
							}
							// Cleared whether or not the window closed.
							busy.set(false);	
						} else {
							searchBar.setFilter("");
						}
					}
				} else if (e.getCode() == KeyCode.DELETE) {
					
					// Delete removes the selected rows only after the user confirms.
					if (getSelectedList().hasSelection() && Alerts.confirm(Messages.getString("MultiActionSelection.sure_to_delete_all_selected"))) {
						getSelectedList().deleteSelected();
						refreshAll();
					}
					
				} else if (e.getCode() == KeyCode.ENTER) {
					System.out.println("Enter Pressed");
					// Enter submits the search only when the field holds non-blank text.
					if (searchBar != null) {
						TextField field = searchBar.getField();
						if (field != null && field.getText().isBlank()) {
							return;
						}
					}
					searchBar.submit();
					
				} else {
					// On macOS the Command key takes the place of Control for copy, paste and
					// select-all.
					boolean ctrl = e.isControlDown();
					if (PlatformUtils.isMac()) {
						ctrl = e.isMetaDown();
					}
					if (ctrl) {
						if (e.getCode() == KeyCode.C) {
							getSelectedList().copy(null);

						} else if (e.getCode() == KeyCode.V) {
							// The consumed check makes paste run once per press; the large number
							// is passed as the insert position.
							if (!e.isConsumed()) {
								e.consume();
								getSelectedList().paste(99999);
								refreshAll();
							}
						} else if (e.getCode() == KeyCode.A) {
							getSelectedList().selectAll();
						}
						
					} else {
						// Any other key is typed into the search filter: Backspace drops the last
						// character and other keys append their text, so filter "ti" plus T gives
						// "tit"; keys with no text, such as Shift, append nothing.
						if (searchBar != null) {
							TextField field = searchBar.getField();
							if (field != null) {
								String text = field.getText();
								if (e.getCode() == KeyCode.BACK_SPACE) {
									if (text.length() > 0) {
										text = text.substring(0, text.length() - 1);
										searchBar.setFilter(text);
									}
								} else {
									searchBar.setFilter(text + e.getText());
								}
							}
							
						}
					}
					
				}
				e.consume();
			}
		});

		// Lets the window grow without an upper limit but not shrink below the default size.
		StageLayout.setBounds(this, DEFAULT_WIDTH, DEFAULT_HEIGHT, Double.MAX_VALUE, Double.MAX_VALUE);
		// Builds the left pane again with a new CategoryGrid, reassigning searchBar.
		borderPane.setLeft(createLeftPane());
		// An EventRun fills both lists, the name, cooldown, queue lane, event and currentAction; a
		// FlowNode fills only the trigger list and the name.
		if (original != null) {
			if (original instanceof EventRun) {
				triggerActionList.setActions(((EventRun) original).getTriggerActions());
				cooldownActionList.setActions(((EventRun) original).getCooldownActions());
				if (nameField != null) {
					nameField.setText(((EventRun)original).getName());
				}
				if (cooldownField != null) {
					cooldownField.setText("" + ((EventRun)original).getCooldownMillis());
				}
				if (queueLaneBox != null) {
					int queueLane = ((EventRun)original).getQueueLane();
					// -1 means not queued and maps to the not-queued entry.
					if (queueLane == -1) {
						queueLaneBox.setValue(Messages.getString("FlowEditorStage.option_not_queued"));
					} else {
						queueLaneBox.setValue("" + queueLane);
					}
				}
				
				// Selects the event whose display text equals the stored event name, ignoring
				// case; if several match, the last one wins.
				for(ViewAction ev: getEvents()) {
					if (ev.toString().equalsIgnoreCase(((EventRun) original).getEventName())) {
						eventBox.setValue(ev);
					}
				}
				currentAction = ((EventRun) original).getAction();
				
				
			} else if (original instanceof FlowNode) {
				triggerActionList.setActions(((FlowNode) original).getActions());
				if (nameField != null) {
					nameField.setText(((FlowNode)original).getName());
				}
			}
		} else {
			// New entries start with empty lists, not queued, and a cooldown of 0.
			if (cooldownActionList != null) {
				cooldownActionList.setActions(new ArrayList<Action>());
			}
			triggerActionList.setActions(new ArrayList<Action>());
			if (queueLaneBox != null) {
				queueLaneBox.setValue(Messages.getString("FlowEditorStage.option_not_queued"));
			}
			if (cooldownField != null) {
				cooldownField.setText("0");
			}
		}
		// Queued on the FX application thread, so when the stage is built on that thread it runs
		// only after the constructor has finished.
		Platform.runLater(new LayoutRunnable(this));
		setTitle("Deck Studio Flow Editor");
	}

	/**
	 * Tab index 0 is the trigger list; any other index is the cooldown tab, which exists only
	 * outside flow mode.
	 */
	protected ExtraOptions getSelectedList() {
		if (tabPane.getSelectionModel().getSelectedIndex() == 0) {
			return triggerActionList;
		}
		return cooldownActionList;
	}

	private HBox createButtonBar() {
		HBox out = new HBox();
		out.setAlignment(Pos.BOTTOM_RIGHT);
		Button btCancel = new Button(Messages.getString("General_cancel"));
		btCancel.setPrefWidth(2500);
		// Cancel notifies the callback first, then stores the window size and closes.
		btCancel.setOnAction(e -> {
			if (callback != null) {
				callback.onCancel();
			}
			saveWindowSize();
			dispose();
			hide();
			busy.set(false);
		});
		btCancel.setFocusTraversable(false);
		btCancel.getStyleClass().add("tertiaryButton");
		Button btSave = new Button(Messages.getString("General_save"));
		btSave.setPrefWidth(2500);
		btSave.getStyleClass().add("primaryButton");
		btSave.setFocusTraversable(false);
		// Save does nothing while busy. A failed check shows an alert and returns early, leaving
		// the window open and busy unchanged.
		btSave.setOnAction(e -> {
			if (!busy.get()) {
				// Fallback used only when there is no name field; a name of only spaces trims to
				// empty and is rejected below.
				String flowName = "No Title...";
				if (nameField != null) {
					if (nameField.getText() != null) {
						flowName = nameField.getText().trim();
					}
				}
				if (DesktopUtils.isEmpty(flowName)) {
					Alerts.showAlert(Messages.getString("Editor.title_you_forgot_something"), "You did not specify a name. Please fill in a unique name.");
					return;
				}
				// Only new flows are checked for a taken name; saving an existing flow or any
				// event skips this check.
				if (mode == EditorMode.FOR_FLOWS) {
					// check if new flow name already exists
					if (isNew) {
						if (FlowRegistry.getInstance().nameExists(flowName)) {
							Alerts.showAlert(Messages.getString("Editor.title_this_name_is_already_taken"), Messages.getString("Editor.msg_flow_name_already_exists"));
							return;
						}
					}
				}
				// Text that does not parse as a whole number is saved as 0: "1500" gives 1500,
				// "1.5s" gives 0.
				long cooldown = 0;
				if (cooldownField != null) {
					if (cooldownField.getText() != null) {
						try {
							cooldown = Long.parseLong(cooldownField.getText());
						} catch (NumberFormatException ne) {
							// ignore
							cooldown = 0;
						}
						
					}
				}
				
				// New entries get a random id from 0 to 99998; an edited EventRun keeps its id,
				// while an edited FlowNode also gets a random id here.
				int id = new Random().nextInt(99999);
				if (original != null) {
					if (original instanceof EventRun) {
						id = ((EventRun) original).getId();
					}
				}
				
				ViewAction selectedEvent = null;
				if (eventBox != null) {
					selectedEvent = eventBox.getValue();
				}
				
				// -1 stands for not queued; the entry "3" becomes lane 3.
				int queueLane = -1;
				if (queueLaneBox != null) {
					String queueValue = queueLaneBox.getValue();
					// queueValue comes from the combo box and is compared to the "Not Queued"
					// entry. Any text that does not parse as a number becomes -1.
					if (!queueValue.equalsIgnoreCase(Messages.getString("FlowEditorStage.option_not_queued"))) {

						try {
							queueLane = Integer.parseInt(queueValue);
						} catch (Exception ne) {
							queueLane = -1;
							
							
						}
					}
					
				
				}
				// In flow mode the cooldown list is passed as a new empty list; without a callback
				// the data is dropped and the window just closes.
				if (callback != null) {
					callback.onSave(id,
							flowName, currentAction, triggerActionList.getActions(),  cooldownActionList != null ? cooldownActionList.getActions() : new ArrayList(), 
									selectedEvent,
					cooldown,
					queueLane);
				}
				saveWindowSize();
				dispose();
				hide();
			}
			// Reached both after a save and when the click was ignored because busy was set.
			busy.set(false);
		});
		out.getChildren().add(btCancel);
		out.getChildren().add(btSave);
		HBox.setHgrow(btCancel, Priority.ALWAYS);
		HBox.setHgrow(btSave, Priority.ALWAYS);
		HBox.setMargin(btCancel, new Insets(0, 4, 8, 8));
		HBox.setMargin(btSave, new Insets(0, 8, 8, 4));
		return out;
	}

	/**
	 * inFrame is the stage the exit and maximize buttons act on and that the quick-actions popups
	 * are placed against.
	 */
	private BorderPane createTitleBar(FlowEditorStage inFrame, String text) {
		BorderPane out = new BorderPane();
		out.getStyleClass().add("generalTitleBar");

		Label title = new Label(text.toUpperCase());
		title.getStyleClass().add("generalTitleBarText");
		HBox windowAccesories = new HBox(10);
		Button btExit = new Button();
		btExit.getStyleClass().add("exitButton");
		if (PlatformUtils.isMac()) {
			btExit.getStyleClass().add("exitButtonMac");
		} else {
			btExit.getStyleClass().add("exitButtonWin");
		}
		btExit.setFocusTraversable(false);
		btExit.setOnAction(new ExitButtonHandler(this, inFrame));

		Button btMax = new Button();
		btMax.getStyleClass().add("maxButton");
		btMax.setOnAction(new MaximizeButtonHandler(this, inFrame));
		btMax.setFocusTraversable(false);
		
		Button btQA = new Button();
		btQA.getStyleClass().add("settingsButton");
		Tooltip tt = new Tooltip(Messages.getString("MainScreen.tooltip.quick_actions"));
		tt.setShowDelay(Duration.millis(1));
		tt.setStyle("-fx-font-size: 12px;");
		
		btQA.setTooltip(tt);
		btQA.setFocusTraversable(false);
		// The quick-actions menu is rebuilt on every click and shown just below the button, with
		// stage and parent offsets added to get screen coordinates.
		btQA.setOnAction(e -> {
			ContextMenu cm = new ContextMenu();
			MenuItem processesItem = new MenuItem();
			processesItem.setText(Messages.getString("Tools.label_show_current_processes"));
			processesItem.setOnAction(event -> {
				// Opens the process window only if none is showing, centered as a 700 by 400
				// window within this stage's bounds.
				if (!ToolWindow.isShowing.get()) {
					ToolWindow window = new ToolWindow();
					window.initOwner(inFrame);
					java.awt.Point loc = DesktopUtils.pointCenteredInBounds(700, 400, inFrame.getX(), inFrame.getY(), inFrame.getWidth(), inFrame.getHeight());
					
					window.setX(loc.x);
					window.setY(loc.y);
					window.show();
				}
			});
			cm.getItems().add(processesItem);
			cm.getItems().add(new SeparatorMenuItem());
			
			// This and the following items open help pages in the desktop browser.
			MenuItem faqItem= new MenuItem();
			faqItem.setText(Messages.getString("General_faq"));
			faqItem.setOnAction(event -> {
				DesktopUtils.openUrl("https://www.deckstudio.example/faq.php");
			});
			cm.getItems().add(faqItem);

			MenuItem guidesItem = new MenuItem();
			guidesItem.setText(Messages.getString("GuidesAndHelp.tab_label_guides"));
			guidesItem.setOnAction(event -> {
				DesktopUtils.openUrl("https://www.deckstudio.example/blog/post/tutorials/get_started_with_deck_studio.php");
			});
			cm.getItems().add(guidesItem);
			
			MenuItem docsItem = new MenuItem();
			docsItem.setText(Messages.getString("General.label_actions_documentation"));
			docsItem.setOnAction(event -> {
				DesktopUtils.openUrl("https://www.deckstudio.example/docs/");
			});
			cm.getItems().add(docsItem);
			
			
			cm.show(btQA, btQA.getLayoutX() + inFrame.getX() + btQA.getParent().getLayoutX(), inFrame.getY() + btQA.getHeight());
		});
		
		// On macOS the exit button sits on the left beside the title, and only quick actions
		// appear on the right; elsewhere quick actions, maximize and exit sit on the right and the
		// title on the left.
		if (PlatformUtils.isMac()) {
			HBox wb = new HBox(10);
			wb.getChildren().add(btExit);
			wb.getChildren().add(title);
			out.setLeft(wb);
			windowAccesories.getChildren().add(btQA);
			out.setRight(windowAccesories);
			
		} else {
			windowAccesories.getChildren().add(btQA);
			windowAccesories.getChildren().add(btMax);
			windowAccesories.getChildren().add(btExit);
			out.setRight(windowAccesories);
			out.setLeft(title);
			
		}
		return out;
	}

	
	/**
	 * Unregisters from the event bus so the subscriber methods stop receiving events, and drops
	 * the scene and pane references; it does not hide the window itself.
	 */
	public void dispose() {
		EventBus.getInstance().unregister(this);
		borderPane = null;
		scene = null;
	}

	public void saveWindowSize() {
		// A maximized size is not stored, so the next open uses the last normal size.
		if (isMaximized()) {
			return;
		}
		double w = getWidth();
		double h = getHeight();
		AppSettings.getInstance().setDouble("FlowEditorWidth", w);
		AppSettings.getInstance().setDouble("FlowEditorHeight", h);
	}

	private VBox createLeftPane() {
		VBox out = new VBox(16);
		out.prefHeight(Double.MAX_VALUE);
		out.setPadding(new Insets(16, 0, 16, 16));
		
		// The grid lists action templates for the mode's kind; SearchListener routes choices back
		// to this stage.
		searchBar = new CategoryGrid(mode.getKind(), 1, this, new SearchListener(this));
		out.getChildren().add(searchBar);
		return out;
	}

	/**
	 * Adds the template to whichever tab is selected.
	 */
	protected void addTemplate(ViewAction inValue) {
		if (tabPane.getSelectionModel().getSelectedIndex() == 0) {
			triggerActionList.addTemplate(inValue);
		} else {
			cooldownActionList.addTemplate(inValue);
		}
	}

	/**
	 * Also creates nameField, the event-mode controls and both action lists, so it must run before
	 * any code that reads those fields.
	 */
	private Pane createCenterPane() {
		VBox vb = new VBox(16);
		vb.prefHeight(Double.MAX_VALUE);
		vb.setPadding(new Insets(16, 16, 16, 16));
		BorderPane out = new BorderPane();
		out.setStyle("-fx-background-color: #2a2a2a;-fx-background-radius: 10px;");
		VBox topLay = new VBox();

		HBox header = new HBox();
		String title = Messages.getString("FlowEditorStage.title_flow_template_settings");
		if (mode != EditorMode.FOR_FLOWS) {
			title = Messages.getString("FlowEditorStage.title_global_event_settings");
		}
		titleLabel = new Label(title);
		titleLabel.getStyleClass().add("MainScreenTitleText");
		header.getChildren().add(titleLabel);
		HBox.setMargin(titleLabel, new Insets(10, 0, 10, 0));
		topLay.getChildren().add(header);

		Button btSnapshotToClipboard = new Button("");
		btSnapshotToClipboard.getStyleClass().add("btnSnapshotToClipboard");
		btSnapshotToClipboard.setTooltip(new Tooltip(Messages.getString("Snapshot.to_clipboard")));
		btSnapshotToClipboard.setFocusTraversable(false);
		btSnapshotToClipboard.setOnAction(new SnapshotHandler(this));
		header.getChildren().add(btSnapshotToClipboard);

		Button btSnapshotToFile = new Button("");
		btSnapshotToFile.getStyleClass().add("btnSnapshotToFile");
		btSnapshotToFile.setTooltip(new Tooltip(Messages.getString("Snapshot.to_file")));
		btSnapshotToFile.setFocusTraversable(false);

		btSnapshotToFile.setOnAction(new SaveSnapshotHandler(this));
		header.getChildren().add(btSnapshotToFile);

		HBox.setMargin(btSnapshotToClipboard, new Insets(20, 0, 0, 40));
		HBox.setMargin(btSnapshotToFile, new Insets(20, 0, 0, 0));

		HBox flowNamePane = new HBox();
		flowNamePane.setStyle("-fx-padding: 10 10 10 10");
		Label lbFlowName = new Label(Messages.getString("FlowEditorStage.label_name"));
		lbFlowName.setStyle("-fx-text-fill: white;");
		NodeUtils.setFixedWidth(lbFlowName, 150);
		HBox.setMargin(lbFlowName, new Insets(4, 20, 0, 10));
		nameField = new FlowTextField();
		NodeUtils.setFixedWidth(nameField, 300);
		flowNamePane.getChildren().addAll(lbFlowName, nameField);
		nameField.setFocusTraversable(false);
		topLay.getChildren().add(flowNamePane);

		// Event, cooldown and queue-lane rows exist only outside flow mode; in flow mode those
		// fields stay null and the null checks elsewhere skip them.
		if (mode != EditorMode.FOR_FLOWS) {
			HBox eventNamePane = new HBox();
			eventNamePane.setStyle("-fx-padding: 0 10 10 10");
			Label lbEventName = new Label(Messages.getString("FlowEditorStage.label_event"));
			lbEventName.setStyle("-fx-text-fill: white;");
			NodeUtils.setFixedWidth(lbEventName, 150);
			HBox.setMargin(lbEventName, new Insets(4, 20, 0, 10));
			eventBox = new ComboBox<ViewAction>();
			eventBox.getStyleClass().add("StandardComboBox");
			// Catalog events with id 999 are not offered.
			for(ViewAction ev: getEvents()) {
				if (ev.getId() != 999) {
					eventBox.getItems().add(ev);
				}
			}
			// Choosing an event builds a fresh currentAction, replacing one loaded from an edited
			// EventRun.
			eventBox.getSelectionModel().selectedItemProperty().addListener(
					(obs, oldSelection, newSelection) ->
					updateEventSetup(newSelection)
					);
			eventNamePane.getChildren().addAll(lbEventName, eventBox);
			topLay.getChildren().add(eventNamePane);

			HBox cooldownNamePane = new HBox();
			cooldownNamePane.setStyle("-fx-padding: 0 10 10 10");
			Label lbCooldownTime = new Label(Messages.getString("FlowEditorStage.label_cooldown_time"));
			lbCooldownTime.setStyle("-fx-text-fill: white;");
			NodeUtils.setFixedWidth(lbCooldownTime, 150);
			HBox.setMargin(lbCooldownTime, new Insets(4, 20, 0, 10));
			cooldownField = new FlowTextField();
			
			Label lbCooldownPostfixTime = new Label(Messages.getString("FlowEditorStage.label_cooldown_time_postfix_milliseconds"));
			lbCooldownPostfixTime.setStyle("-fx-text-fill: white;");
			HBox.setMargin(lbCooldownPostfixTime, new Insets(4, 0, 0, 10));
			
			cooldownNamePane.getChildren().addAll(lbCooldownTime, cooldownField, lbCooldownPostfixTime);
			topLay.getChildren().add(cooldownNamePane);
			
			HBox queueLanePane = new HBox();
			queueLanePane.setStyle("-fx-padding: 0 10 10 10");
			Label lbQueueLane = new Label(Messages.getString("FlowEditorStage.label_queue_lane"));
			lbQueueLane.setStyle("-fx-text-fill: white;");
			NodeUtils.setFixedWidth(lbQueueLane, 150);
			HBox.setMargin(lbQueueLane, new Insets(4, 20, 0, 10));
			queueLaneBox = new ComboBox<String>();
			queueLaneBox.getStyleClass().add("StandardComboBox");
			// Options are the not-queued entry followed by lanes "0" to "11".
			queueLaneBox.getItems().add(Messages.getString("FlowEditorStage.option_not_queued"));

			NodeUtils.setFixedWidth(queueLaneBox, 150);
			
			for(int i = 0; i < 12; i++) {
				queueLaneBox.getItems().add(i+""); 
			}
			queueLanePane.getChildren().addAll(lbQueueLane, queueLaneBox);
			// Preselects the stored lane for an edited entry; the constructor sets the same value
			// again afterwards.
			if (original != null) {
				int queueLane = ((EventRun) original).getQueueLane();
				if (queueLane == -1) {
					queueLaneBox.setValue(Messages.getString("FlowEditorStage.option_not_queued"));
				} else {
					queueLaneBox.setValue(queueLane+"");
				}
			}
			topLay.getChildren().add(queueLanePane);

			eventSetupBox = new VBox();
			topLay.getChildren().add(eventSetupBox);
		}

		out.setTop(topLay);

		VBox container = new VBox(10);
		container.setPrefHeight(9999);
		container.setPadding(new Insets(30, 10, 10, 10));
		tabPane = new TabPane();
		Tab triggerTab = new Tab(Messages.getString("General.on_trigger"));
		triggerTab.setClosable(false);
		triggerTab.setOnSelectionChanged(new TriggerTabHandler(this, triggerTab));
		triggerActionList = new ExtraOptions(mode);
		// Both lists get their row layout from computeIndents.
		triggerActionList.setIndenter(list -> computeIndents(list, -1));
		triggerTab.setContent(triggerActionList);
		tabPane.getTabs().add(triggerTab);
		
		if (mode != EditorMode.FOR_FLOWS) {
			Tab cooldownTab = new Tab(Messages.getString("Events.on_cooldown"));
			cooldownTab.setClosable(false);
			cooldownTab.setOnSelectionChanged(new CooldownTabHandler(this, cooldownTab));
			cooldownActionList = new ExtraOptions(mode);
			cooldownActionList.setIndenter(list -> computeIndents(list, -1));
			cooldownTab.setContent(cooldownActionList);
			tabPane.getTabs().add(cooldownTab);
		}
		// The large preferred height, together with the grow priority below, lets the tab pane
		// fill the leftover space.
		tabPane.setPrefHeight(8000);
		tabPane.getStyleClass().add("FlowEditTabPane");
		tabPane.setStyle(ThemeManager.getInstance().getStyle());
		container.getChildren().add(tabPane);
		VBox.setVgrow(tabPane, Priority.ALWAYS);
		out.setCenter(container);
		// The center pane's heights follow the search grid's, so both columns stay the same
		// height.
		out.prefHeightProperty().bind(searchBar.prefHeightProperty());
		out.maxHeightProperty().bind(searchBar.maxHeightProperty());
		out.minHeightProperty().bind(searchBar.minHeightProperty());
		vb.getChildren().add(out);
		return vb;
	}

	/**
	 * Replaces the event setup content with a single row for the newly built action, at index 0.
	 */
	private void updateEventSetup(ViewAction inNewSelection) {
		eventSetupBox.getChildren().clear();
		currentAction = createAction(inNewSelection.getActionClass(), inNewSelection.getArgs(), inNewSelection.getExtras());
		actionBox = new VBox();
		actionBox.getChildren().add(triggerActionList.buildRow(currentAction, 0, null, null, null, false));
		eventSetupBox.getChildren().add(actionBox);
		VBox.setMargin(actionBox, new Insets(10, 0, 0, 20));
	}

	/**
	 * Rebuilds the setup row from currentAction; in flow mode eventSetupBox is null and nothing
	 * happens, and with no currentAction the box holds an empty actionBox.
	 */
	private void refreshActionSetup() {
		if (eventSetupBox == null) {
			return;
		}
		eventSetupBox.getChildren().clear();
		actionBox.getChildren().clear();
		if (currentAction != null) {
			actionBox.getChildren().add(triggerActionList.buildRow(currentAction, 0, null, null, null, false));
		}
		eventSetupBox.getChildren().add(actionBox);
		VBox.setMargin(actionBox, new Insets(10, 0, 0, 20));
	}

	/**
	 * Assembles one image: the name row and, outside flow mode, event, cooldown and queue rows,
	 * then the event setup, the trigger list, and last each flow referenced from the trigger list,
	 * indented as in the editor. The cooldown list is not part of the image.
	 */
	final WritableImage createSnapshot() {
		SnapshotParameters params = new SnapshotParameters();
		params.setFill(Color.web("#2a2a2a"));

		Image bannerRight = ResourceLoader.getInstance().loadImage("snapshot_banner_generic.png");

		Image bannerLeft = ResourceLoader.getInstance().loadImage("snapshot_banner_close_generic_.png");
		WritableImage eventDisplay = triggerActionList.snapshot(true);
		SnapshotBuilder sb = new SnapshotBuilder().setBanner(bannerRight);

		sb.addRow("Name:", nameField.getText());

		if (mode != EditorMode.FOR_FLOWS) {
			String evName = "";
			if (eventBox.getValue() != null) {
				evName = eventBox.getValue().toString();
			}
			sb.addRow("Event:", evName);
			sb.addRow("Cooldown time:", cooldownField.getText() + "ms");
			sb.addRow("Queue Lane:", queueLaneBox.getValue());
		}

		sb.addBannerImage(bannerLeft, false);

		// Present only outside flow mode.
		if (eventSetupBox != null) {
			WritableImage eventSettings = eventSetupBox.snapshot(params, null);
			sb.addTitle("Event setup");
			sb.addImage(eventSettings);
			sb.addSpacing(35);
		}
		sb.addTitle("Flow");
		sb.addImageAt(eventDisplay, 10, 0);
		// Referenced flows and their children are collected first; a reference to a flow that no
		// longer exists is left out. Flows that repeat are skipped below by comparing ids.
		ArrayList<FlowNode> flowNodes = new ArrayList<FlowNode>();
		for (Action a : triggerActionList.getActions()) {
			if (a instanceof FlowRef) {
				FlowNode subFlow = FlowRegistry.getInstance().findFlow(((FlowRef) a).getFlowId());
				if (subFlow != null) {
					flowNodes.add(subFlow);
					subFlow.collectChildren(flowNodes);
				}
			}
		}
		if (flowNodes.size() > 0) {
			sb.addTitle("Flows");
		}
		// Each flow id is drawn once, even if it is referenced several times.
		ArrayList<Integer> handledFlows = new ArrayList<Integer>();
		for (FlowNode fn : flowNodes) {
			if (!handledFlows.contains(fn.getId())) {
				handledFlows.add(fn.getId());
				sb.addSection(fn.getName());
				ArrayList<ActionLayout> layouts = computeIndents(fn.getActions(), -1);
				for (int i = 0; i < fn.getActions().size(); i++) {
					VBox vbox = new VBox(triggerActionList.buildRow(fn.getActions().get(i), i, null, null, null, false));
					// Left padding is 20 px per depth plus the row offset, floored at 0: depth 2
					// with offset 0 gives 40, depth 0 with offset 11 gives 11.
					vbox.setPadding(new Insets(0, 0, 0, Math.max(0, 20 * layouts.get(i).getDepth() + layouts.get(i).getOffset())));
					sb.addImageAt(SnapshotBuilder.render(vbox), 20, 0);
				}
			}
		}

		return sb.build();
	}

	final void refreshAll() {
		refreshLists();
	}

	/**
	 * Rebuilds the event setup row, then refreshes the trigger list and, when it exists, the
	 * cooldown list.
	 */
	public void refreshLists() {
		refreshActionSetup();
		triggerActionList.refresh();
		if (cooldownActionList != null) {
			cooldownActionList.refresh();
		}
	}

	/**
	 * Walks the actions once, keeping compoundDepth as the current nesting and doNotIndentFor as a
	 * stack with one entry per open block (0 for if, while, scope and else, 4 for choice, 6 for
	 * group). Openers record the current depth, then push; closers decrement and pop first, so an
	 * end row lines up with its opener; plain actions take the current depth and are marked
	 * connected. Example: IfStart, A, ElseBlock, B, BlockEnd gives depths 0, 1, 0, 1, 0.
	 */
	private ArrayList<ActionLayout> computeIndents(ArrayList<Action> actions, int baseIndent) {
		ArrayList<ActionLayout> out = new ArrayList<ActionLayout>();
		for (int i = 0; i != actions.size(); i++) {
			out.add(new ActionLayout());
		}
		int compoundDepth = 0;
		ArrayList<Integer> doNotIndentFor = new ArrayList<Integer>();
		for (int i = 0; i < actions.size(); i++) {

			if (actions.get(i) instanceof IfStart) {
				out.get(i).setDepth(compoundDepth);
				out.get(i).setIndents(doNotIndentFor);
				compoundDepth++;
				doNotIndentFor.add(0);
				out.get(i).setConnected(false);
			}

			else if (actions.get(i) instanceof WhileStart) {
				out.get(i).setDepth(compoundDepth);
				out.get(i).setIndents(doNotIndentFor);
				compoundDepth++;
				doNotIndentFor.add(0);
				out.get(i).setConnected(false);
			}

			else if (actions.get(i) instanceof GroupStart) {
				out.get(i).setDepth(compoundDepth);
				out.get(i).setIndents(doNotIndentFor);
				compoundDepth++;
				doNotIndentFor.add(6);
				out.get(i).setConnected(false);
			}

			else if (actions.get(i) instanceof BlockEnd) {
				compoundDepth--;
				out.get(i).setDepth(compoundDepth);
				out.get(i).setConnected(false);
				popIndentLevel(doNotIndentFor);
				out.get(i).setIndents(doNotIndentFor);
			}

			else if (actions.get(i) instanceof BlockEndAlt) {
				compoundDepth--;
				out.get(i).setDepth(compoundDepth);
				out.get(i).setConnected(false);
				popIndentLevel(doNotIndentFor);
				out.get(i).setIndents(doNotIndentFor);
			}

			else if (actions.get(i) instanceof ElseBlock) {
				// An else reached with no open block gets a 10 px offset.
				if (compoundDepth == 0) {
					out.get(i).setOffset(10);
				}

				// The else row sits at its if's depth while its body stays one level in: the pop
				// and push swap the stack entry, and depth returns to where it was.
				compoundDepth--;
				out.get(i).setDepth(compoundDepth);
				popIndentLevel(doNotIndentFor);
				out.get(i).setIndents(doNotIndentFor);
				doNotIndentFor.add(0);

				compoundDepth++;

				out.get(i).setConnected(false);
			}

			else if (actions.get(i) instanceof ScopeStart) {

				out.get(i).setDepth(compoundDepth);
				out.get(i).setIndents(doNotIndentFor);
				compoundDepth++;
				doNotIndentFor.add(0);
				out.get(i).setConnected(false);
			}

			else if (actions.get(i) instanceof ScopeEnd) {
				compoundDepth--;
				out.get(i).setDepth(compoundDepth);
				out.get(i).setConnected(false);
				popIndentLevel(doNotIndentFor);
				out.get(i).setIndents(doNotIndentFor);
			}

			else if (actions.get(i) instanceof ChoiceStart) {

				out.get(i).setDepth(compoundDepth);
				out.get(i).setIndents(doNotIndentFor);
				compoundDepth++;
				doNotIndentFor.add(4);
				out.get(i).setConnected(false);
				// A choice with no ChoiceEnd of the same target name anywhere in the list (case
				// ignored) gets a 30 px offset.
				if (!hasMatchingChoiceEnd(
						((ChoiceStart) actions.get(i)).getTargetName(),
						actions)) {
					// set at least this much indenting.
					out.get(i).setOffset(30);
				} else {
					out.get(i).setOffset(0);
				}
			}

			else if (actions.get(i) instanceof ChoiceEnd) {
				compoundDepth--;
				out.get(i).setDepth(compoundDepth);
				out.get(i).setConnected(false);
				popIndentLevel(doNotIndentFor);
				out.get(i).setIndents(doNotIndentFor);
			} else if ((actions.get(i) instanceof Trailer) && (actions.size() > i + 1 ? actions.get(i + 1).isBlockBoundary() : false)) {
				compoundDepth--;
				out.get(i).setDepth(0);
				out.get(i).setConnected(false);
				popIndentLevel(doNotIndentFor);
			} else if (actions.get(i).isBlockBoundary()) {

				popIndentLevel(doNotIndentFor);
				compoundDepth = 0;
				out.get(i).setDepth(compoundDepth);
				if ((actions.get(i) instanceof RootBoundaryAction)
						|| (actions.get(i) instanceof DeviceBoundaryAction)
						|| (actions.get(i) instanceof TrailerBoundary)
						|| (actions.get(i) instanceof DeviceTriggerAction)) {
					// leave level 0
				} else {
					compoundDepth = 1;
					out.get(i).setConnected(false);
					// push this one so it is offset one from other ifs
					doNotIndentFor.add(0);
				}
			} else {
				out.get(i).setDepth(compoundDepth);
				out.get(i).setConnected(true);
				out.get(i).setIndents(doNotIndentFor);
			}
		}
		// Blocks still open at the end: from the top, one IfStart per open level gets an 11 px
		// offset. IfStart, X, IfStart, Y, BlockEnd ends at depth 1, so only the first IfStart is
		// offset.
		if (compoundDepth > 0) {
			for (int i = 0; i < out.size(); i++) {
				if (actions.get(i) instanceof IfStart) {
					out.get(i).setOffset(11);
					compoundDepth--;

					if (compoundDepth == 0) {
						break;
					}
				}
			}
		}
		return out;

	}

	/**
	 * Matches by target name, ignoring case; where the end sits in the list does not matter.
	 */
	private boolean hasMatchingChoiceEnd(String targetName,
			ArrayList<Action> actions) {
		for (Action a : actions) {
			if (a instanceof ChoiceEnd) {
				if (((ChoiceEnd) a).getTargetName().equalsIgnoreCase(targetName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Does nothing on an empty stack, so extra end rows do not throw.
	 */
	private void popIndentLevel(ArrayList<Integer> indent) {
		if (indent.size() > 0) {
			indent.remove(indent.size() - 1);
		}
	}

	/**
	 * Creates the action through its public no-argument constructor, then applies args by type: a
	 * single value, a selection where "-1" selects the first and "-2" the last option, positional
	 * plugin fields, or a counter count. Missing or null optional args keep defaults; any
	 * exception, such as a bad cast or too few required args, is logged and null is returned.
	 */
	private Action createAction(Class<?> clazz, Object[] args,
			ArrayList<Pair<String, Object>> extras) {
		try {
			// the alias is created as its target class
			if (clazz == WhileStartAlias.class) {
				clazz = WhileStart.class;
			}
			Action action = (Action) clazz.getConstructor().newInstance();
			if (args != null) {
				if (args.length > 0) {
					if (action instanceof SingleValueAction) {
						((SingleValueAction) action).setValue((String) args[0]);
					} else if (action instanceof SelectableAction) {
						if (((String) args[0]).equalsIgnoreCase("-1")) {
							((SelectableAction) action).selectFirst();
						} else if (((String) args[0]).equalsIgnoreCase("-2")) {
							((SelectableAction) action).selectLast();
						} else {
							((SelectableAction) action).setValue((String) args[0]);
						}

					} else if (action instanceof ColorPluginEvent) {
						((ColorPluginEvent) action).setName((String) args[0]);
						((ColorPluginEvent) action).setDescription((String) args[1]);
						((ColorPluginEvent) action).setCategory((String) args[2]);
						((ColorPluginEvent) action).setIcon((String) args[3]);
						((ColorPluginEvent) action).setPriority((int) args[4]);
						((ColorPluginEvent) action).setTooltip((String) args[5]);
						((ColorPluginEvent) action).setForeground((java.awt.Color) args[6]);
						((ColorPluginEvent) action).setBackground((java.awt.Color) args[7]);
						((ColorPluginEvent) action).setFontSize((int) args[8]);
						// Indexes 0 to 8 are required for this type; from 9 on each is optional,
						// and bold falls back to false.
						if (args.length > 9) {
							if (args[9] != null) {
								((ColorPluginEvent) action).setBold((boolean) args[9]);
							} else {
								((ColorPluginEvent) action).setBold(false); // default...
							}
						} else {
							((ColorPluginEvent) action).setBold(false); // default...
						}
						if (args.length > 10) {
							if (args[10] != null) {
								((ColorPluginEvent) action).setPlaceholder((String) args[10]);
							}
						}
						if (args.length > 11) {
							if (args[11] != null) {
								((ColorPluginEvent) action).setOptions((ArrayList<String>) args[11]);
							}
						}
						if (args.length > 12) {
							if (args[12] != null) {
								((ColorPluginEvent) action).setExtras((ArrayList<String>) args[12]);
							}
						}
						if (args.length > 13) {
							if (args[13] != null) {
								((ColorPluginEvent) action).setUrl((String) args[13]);
							}
						}

					} else if (action instanceof PluginEvent) {
						((PluginEvent) action).setEventId((String) args[0]);
						((PluginEvent) action).setName((String) args[1]);
						((PluginEvent) action).setType((int) args[2]);
						((PluginEvent) action).setFormat((String) args[3]);
						((PluginEvent) action).setValueType((String) args[4]);
						((PluginEvent) action)
						.setChoices((ArrayList<String>) args[5]);
						((PluginEvent) action).setValueStateId((String) args[6]);
						// Indexes 0 to 6 are required; 7 and 8 are applied only when present and
						// non-null.
						if (args.length > 7) {
							if (args[7] != null) {
								((PluginEvent) action).setLocalStates((JSONArray) args[7]);
							}
						}
						if (args.length > 8) {
							if (args[8] != null) {
								((PluginEvent) action).setCompareType((String) args[8]);
							}
						}
					} else if (action instanceof CounterAction) {
						((CounterAction) action).setCount((Integer) args[0]);
					}
				}
			}
			return action;
		} catch (Exception e) {
			Logger.getInstance().log("Actions", "Could not add action: "
					+ e.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * In global event mode new actions start disabled; the action is appended to the selected
	 * tab's list and everything is redrawn.
	 */
	public void addAction(Action action) {
		if (mode == EditorMode.FOR_GLOBAL_EVENT_RUNS) {
			action.setEnabled(false); // disabled by default
		}
		getSelectedList().getActions().add(action);
		refreshAll();
	}

	public void updateActions(String pluginId, ArrayList<ActionData> actions) {
	}

	public EditorMode getMode() {
		return mode;
	}

	public String getName() {
		if (nameField != null) {
			return nameField.getText();
		}
		return "";
	}

	public ExtraOptions getTriggerList() {
		return triggerActionList;
	}

	/**
	 * Empty when no event is chosen or there is no event box in flow mode.
	 */
	public String getEventName() {
		if (eventBox != null && eventBox.getValue() != null) {
			return eventBox.getValue().toString();
		}
		return "";
	}

	/**
	 * Field text plus "ms" for display, or "?ms" when there is no cooldown field, as in flow mode.
	 */
	public String getCooldownText() {
		if (cooldownField != null) {
			if (cooldownField.getText() != null) {
				return cooldownField.getText() + "ms";
			}
		}
		return "?ms";
	}

	/**
	 * "-" when there is no queue field or nothing is chosen.
	 */
	public String getQueueLane() {
		if (queueLaneBox != null && queueLaneBox.getValue() != null) {
			return queueLaneBox.getValue();
		}
		return "-";
	}

	public ExtraOptions getCooldownList() {
		return cooldownActionList;
	}

	/**
	 * All catalog actions in the events category, with an empty search filter.
	 */
	public ArrayList<ViewAction> getEvents() {
		return ActionCatalog.find(ActionCatalog.CATEGORY_EVENTS, "").list();
	}

	public Node getEventSetupBox() {
		return eventSetupBox;
	}

	/**
	 * Called through the event bus this stage registers with in the constructor; only the visible
	 * tab's list is refreshed.
	 */
	@Subscribe
	public void onActionEnabledChanged(ActionEnabledEvent e) {
		if (getSelectedList() != null) {
			getSelectedList().refreshEnabled();
		}
	}

	/**
	 * Also delivered through the event bus; redraws only the list in the selected tab.
	 */
	@Subscribe
	public void onRedrawActionsLists(RedrawActionsEvent e) {
		if (getSelectedList() != null) {
			getSelectedList().refresh();
		}
	}
	public Action getCurrentAction() {
		return currentAction;
	}

}
