/*
 * Trims leading and trailing whitespace from the text held in a Value. The target is kept in
 * option kSd as the JSON of a ValueReference, written by the picker dialog or setTargetValue and
 * parsed again by execute, matchesValue and getTargetValue. execute looks in the global ValueStore
 * first. Only when the id is not found there and contains "$local{" does it use the result sink's
 * local values. The options pane is built once and cached in optionsPane.
 */
package app.string.manipulation;

import app.core.controls.ValueField;
import app.core.flow.ResultSink;
import app.core.logging.Logger;
import app.core.options.OptionsPane;
import app.core.options.action.BaseAction;
import app.core.style.palette.ColorPalette;
import app.core.values.StoredValue;
import app.core.values.ValueStore;
import app.diag.MainStage;
import app.frames.Messages;
import app.gui.values.ValueRegistry;
import app.gui.values.model.ValueReference;
import app.gui.values.picker.ValuePickerDialog;
import app.http.ColorUtils;
import app.http.DesktopUtils;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class TrimValueAction extends BaseAction{

	/**
	 * Public and not final; the constructor copies it into kActionType.
	 */
	public static String trimActionType = "VALUES_MANIPULATION_TRIM_ACTION";
	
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
	 * Set when the options pane is built and used by the picker callback to show the chosen name.
	 */
	private ValueField valueInput = null;
	
	/**
	 * Core constructor
	 */
	public TrimValueAction() {
		setProperty("kActionType", trimActionType);
		setProperty("kName", "Trim Value");
		setProperty("kMN", Messages.getString("TouchObjectFrame.MenuItem_value_trim"));
		setProperty("kCI", 17003);
		setProperty("kColorIndex", 1);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
		setProperty("link_ref", "values-text-trim");
		// The target starts empty, and matchesValue returns false for a blank option.
		initOption("kSd", "");
	}
	
	@Override
	public void execute(ResultSink resultSink) {

		ValueReference targetValue = null;
		try {
			targetValue = ValueReference.parse((String) this.getOption("kSd"));
		}catch (Exception e) {
			Logger.getInstance().error("State System", "Cannot trim the Value, destination Value cannot be referenced (01)");
			return;
		}
		if(targetValue == null) {
			Logger.getInstance().error("State System", "Cannot trim the Value, destination Value cannot be referenced (02)");
			return;
		}

		// If is a global value
		StoredValue storedValue = ValueStore.getInstance().get(targetValue.getId());
		// The global store is checked first, so an id found there is trimmed there even if it
		// contains "$local{".
		if (storedValue != null) {
			// The stored value must be a String. trim drops leading and trailing characters up to
			// U+0020, so "  abc \n" becomes "abc".
			String s = (String) storedValue.getValue();
			ValueStore.getInstance().set(targetValue.getId(), s.trim());
			
			// And local one
		}else if(targetValue.getId().contains("$local{")) {
			// When no sink was passed, a new ResultSink is created so the lookup has a target.
			if(resultSink == null) {
				resultSink = new ResultSink();
			}
			// An unset local Value yields null and is left unset.
			String s = resultSink.getLocalValue(targetValue.getId());
			if(s != null) {
				resultSink.setLocalValue(targetValue.getId(), s.trim());
			}else {
				Logger.getInstance().error("Logic", "Could not trim Value as the local Value is not set.");
			}
		}else {
			// Reached when the id is neither in ValueStore nor a local id.
			Logger.getInstance().error("Logic", "Could not trim Value as the id did not exist.");
		}
	}

	@Override
	public Pane createOptionsPane(int width, int height, int centerX, int centerY, int offsetY) {

		// The pane is built only once, so later calls return the same pane; its field text then
		// changes only through the picker callback.
		if (optionsPane != null) {
			return optionsPane;
		}

		// Prepare object data
		ValueReference targetValue = null;
		try {
			targetValue = ValueReference.parse((String) this.getOption("kSd"));
		}catch (Exception e) {
		}

		// Create the view
		optionsPane = new OptionsPane(this);

		// Assign a label
		optionsPane.addPrefix(1, Messages.getString("StringManipulationTrimAction.label_value_prefix"));
		
		// Create value picker
		String s = "";
		if(targetValue != null) {
			s = targetValue.getName();
		}
		// The field is kept so that showValuePicker can update its text; a click on it opens the
		// picker.
		valueInput = optionsPane.addValueField(2, s, e -> {
			
			showValuePicker();
			
		});

		return optionsPane;

	}

	
	/**
	 * Check whether this action targets the given Value.
	 */
	public boolean matchesValue(ValueReference target) {
		
		// Try gather id
		try {
			// A null or blank option returns false. Any exception while parsing or comparing
			// returns true. Ids are compared without case.
			String s = (String)this.getOption("kSd");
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
			// Stores the selection as JSON in kSd, then shows the selection's name in the field.
			setOption("kSd", r.getSelectedValue().toJson().toString());

			// Display name
			String s = r.getSelectedValue().getName();

			valueInput.setDisplayText(s);
			refresh(owner);

		});
		// placeNear positions the 400 by 400 dialog relative to the value field.
		DesktopUtils.placeNear(dd, 400, 400, valueInput);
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
			targetValue = ValueReference.parse((String)getOption("kSd"));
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
		setOption("kSd", value.toJson().toString());
		
	}
	
	/**
	 * Sync values from store into this Value.
	 * Useful for situations when Value can be renamed.
	 */
	public void syncValueFromStore() {
		// Works on a freshly parsed copy, which is written back to kSd once updated.
		ValueReference targetValue = getTargetValue();
		if(targetValue != null) {
			ValueReference latestValue = ValueRegistry.getInstance().findById(targetValue.getId());
			// Nothing is written back when the registry has no Value with this id.
			if(latestValue != null) {
				targetValue.setName(latestValue.getName());
				targetValue.setGroup(latestValue.getGroup());
				targetValue.setDescription(latestValue.getDescription());
				setTargetValue(targetValue);
			}
		}
	}
}
