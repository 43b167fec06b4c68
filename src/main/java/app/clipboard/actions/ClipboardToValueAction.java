/*
 * Reads text from the system clipboard and stores it in a chosen Value, either a local one in the
 * flow's ResultSink or a global one in ValueStore. The target is kept in option kV as the JSON of
 * a ValueReference. The picker dialog and setTargetValue write it; execute, matchesValue,
 * getTargetValue and the options pane parse it afresh each time. execute hands the clipboard read
 * to the JavaFX thread and polls clipboardReady until that task ends, so it must not be called on
 * the FX thread, where the queued task could never run. syncValueFromStore copies the latest name,
 * group and description from ValueRegistry into kV.
 */
package app.clipboard.actions;

import app.core.controls.ValueField;
import app.core.flow.ResultSink;
import app.core.logging.Logger;
import app.core.options.OptionsPane;
import app.core.options.action.BaseAction;
import app.core.style.palette.ColorPalette;
import app.core.values.ValueStore;
import app.frames.Messages;
import app.gui.values.ValueRegistry;
import app.gui.values.model.ValueReference;
import app.gui.values.picker.ValuePickerDialog;
import app.http.ColorUtils;
import app.http.DesktopUtils;
import app.diag.MainStage;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.Pane;

public class ClipboardToValueAction extends BaseAction {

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
	 * Set by createOptionsPane and read by the picker callback, so it stays null until the options
	 * pane has been built.
	 */
	private ValueField valueInput = null;
	/**
	 * clipboardReady and clipboardText pass the result from the FX task to the waiting thread. The
	 * text is written before the flag is set to true, so the read after the loop sees it.
	 */
	private AtomicBoolean clipboardReady = new AtomicBoolean(false);
	private String clipboardText = "";
	
	/**
	 * Core constructor
	 */
	public ClipboardToValueAction() {
		setProperty("kActionType", "CLIPBOARD_TO_VALUE_ACTION");
		// kName and kMN use the same localized message.
		setProperty("kName", Messages.getString("TouchObjectFrame.MenuItem_value_from_to_clipboard"));
		setProperty("kMN", Messages.getString("TouchObjectFrame.MenuItem_value_from_to_clipboard"));
		setProperty("kCI", 5002);
		setProperty("kColorIndex", 2);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
		setProperty("link_ref", "clipboard_to_value");
		initOption("kV", "");
	}
	
	/**
	 * Short summary of this action
	 */
	@Override
	public String describe(int maxLength) {

		// maxLength is ignored and the text is fixed.
		return "Clipboard to Value";
	}
	
	@Override
	public void execute(ResultSink resultSink) {

		ValueReference targetValue = null;
		try {
			// A parse exception and a null result are logged separately, as (01) and (02), and
			// both end the call without touching the clipboard.
			targetValue = ValueReference.parse((String) this.getOption("kV"));
		}catch (Exception e) {
			Logger.getInstance().error("State System", "Cannot write clipboard content to an not existing Value (01)");
			return;
		}
		if(targetValue == null) {
			Logger.getInstance().error("State System", "Cannot write clipboard content to an not existing Value (02)");
			return;
		}

		// Resets the flag before scheduling, so a true left over from an earlier run cannot end
		// the wait below early.
		clipboardReady.set(false);
		
		// Methods only work in FX thread
		Platform.runLater(()-> {
			// Get data
			Clipboard clipboard = Clipboard.getSystemClipboard();
			// The formats are tried in order: plain string, RTF, HTML, URL. Each getter returns
			// null when its format is absent, so the first one present wins.
			clipboardText = clipboard.getString();
			
			// Only when we didn't get string, try rtf
			if(clipboardText == null) {
				clipboardText = clipboard.getRtf();
			}
			
			// Only when we didn't get string, try html
			if(clipboardText == null) {
				clipboardText = clipboard.getHtml();
			}
			
			// Only when we didn't get anything try url
			if(clipboardText == null) {
				clipboardText = clipboard.getUrl();
			}
			// Set only after every fallback has run, so the waiting thread reads the final text.
			clipboardReady.set(true);
		});
		
		// Await
		while(!clipboardReady.get()) {
			// Polls every 10 ms with no timeout and blocks until the FX task has run.
			DesktopUtils.sleep(10);
		}

		// null means none of the four formats was present; an empty string is still stored.
		if(clipboardText != null) {
			// Update existing local, store new value
			if(targetValue.getId().contains("$local{")) {
				if(resultSink == null) {
					resultSink = new ResultSink();
				}
				resultSink.setLocalValue(targetValue.getId(), clipboardText);
				
			// Or store new value
			}else {
				ValueStore.getInstance().set(targetValue.getId(), clipboardText);
			}
		}else {
			Logger.getInstance().error("Actions", "Clipboard is empty, cannot store anything in the assigned Value.");
		}
	}

	//CHECKSTYLE:OFF
	@Override
	public Pane createOptionsPane(int width, int height, int centerX, int centerY, int offsetY) {

		// Prepare object data
		ValueReference targetValue = null;
		// A parse failure is ignored here, so the pane still opens with an empty name.
		try {
			targetValue = ValueReference.parse((String) this.getOption("kV"));
		}catch (Exception e) {
		}
		
		// Prepare the holder
		OptionsPane opt = new OptionsPane(this);
		
		// Build the form elements
		opt.addPrefix(1, Messages.getString("ClipboardToValueAction.prefix"));

		String s = "";
		if(targetValue != null) {
			s = targetValue.getName();
		}
		
		// The field is kept so that showValuePicker can update its text; a click on it opens the
		// picker.
		valueInput = opt.addValueField(3, s, e -> {
			
			showValuePicker();
			
		});
		
		return opt;
	}
	//CHECKSTYLE:ON
	
	/**
	 * Check whether this action targets the given Value.
	 */
	public boolean matchesValue(ValueReference target) {
		
		// Try gather id
		try {
			// A null or blank option returns false. Any exception while parsing or comparing
			// returns true. Ids are compared without case, so "$local{Count}" matches
			// "$LOCAL{count}".
			String s = (String)this.getOption("kV");
			if(s == null) {
				return false;
			}else if(s.isBlank()) {
				return false;
			}
			String id = ValueReference.parse(s).getId();
			if(id.equalsIgnoreCase(target.getId())) {
				return true;
			}
			
		}catch (Exception e) {
			return true;
		}
		
		// Nope
		return false;
	}
	
	/**
	 * Show Value drop down selection
	 */
	private void showValuePicker() {
		
		// Both dialog colors come from the palette entry chosen by kColorIndex.
		String primaryCss = ColorUtils.toCss(ColorPalette.getPrimaryColor((int)getProperty("kColorIndex")));
		String secondaryCss = ColorUtils.toCss(ColorPalette.getSecondaryColor((int)getProperty("kColorIndex")));
		
		ValuePickerDialog dd = new ValuePickerDialog(400, 400, primaryCss, secondaryCss, true, r -> {
			// Stores the selection as JSON in kV, then shows the selection's name in the field.
			setOption("kV", r.getSelectedValue().toJson().toString());
			
			// Display name
			String s = r.getSelectedValue().getName();
			
			// Fin
			valueInput.setDisplayText(s);
			refresh(owner);
			
		});
		// Places the dialog at the field's left edge on screen, 28 pixels below the field's top
		// edge.
		Bounds localBounds = valueInput.getBoundsInLocal();
		Bounds screenBounds = valueInput.localToScreen(localBounds);
		dd.setX(screenBounds.getMinX());
		dd.setY(screenBounds.getMinY() + 28);
		dd.initOwner(MainStage.instance);
		dd.show();
	}
	
	/**
	 * Provide current target value
	 */
	public ValueReference getTargetValue() {
		
		ValueReference targetValue = null;
		try {
			// Returns null when parsing throws; otherwise it returns whatever parse gives.
			targetValue = ValueReference.parse((String)getOption("kV"));
		}catch (Exception e) {
			return null;
		}
		
		return targetValue;
	}
	
	/**
	 * Assign a new value to this action
	 */
	public void setTargetValue(ValueReference value) {
		// value must not be null, since toJson is called on it.
		setOption("kV", value.toJson().toString());
		
	}
	
	/**
	 * Sync values from store into this Value.
	 * Useful for situations when Value can be renamed.
	 */
	public void syncValueFromStore() {
		ValueReference targetValue = getTargetValue();
		if(targetValue != null) {
			// Looks the Value up by id. Only when it is found are the name, group and description
			// copied onto the parsed reference and written back through setTargetValue. An
			// unparseable option or an unknown id leaves kV as it is.
			ValueReference latestValue = ValueRegistry.getInstance().findById(targetValue.getId());
			if(latestValue != null) {
				targetValue.setName(latestValue.getName());
				targetValue.setGroup(latestValue.getGroup());
				targetValue.setDescription(latestValue.getDescription());
				setTargetValue(targetValue);
			}
		}
	}
}
