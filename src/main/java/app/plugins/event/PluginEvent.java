/*
 * Defines an event block that a plugin declares in JSON: parse builds one from the plugin's
 * definition, toJson and fromJson save and restore its configured fields, createRow renders its
 * format string as an editable row, and evaluate decides whether an incoming trigger fires it. The
 * row's editors write straight into the value and compareOption fields, and evaluate reads those
 * same fields, so an edit applies at the next evaluation with no other step. A PluginTrigger
 * matches on event id alone. A StateChange matches when its state id equals valueStateId and its
 * value passes the test picked by compareType and compareOption. Both paths first require an
 * available execution context.
 */
package app.plugins.event;

import app.core.blocks.events.EventBlock;
import app.core.blocks.triggers.Trigger;
import app.core.controls.ValueField;
import app.core.engine.runtime.ContextExecutor;
import app.core.engine.runtime.ExecutionManager;
import app.core.logging.Logger;
import app.core.model.ExecutionContext;
import app.core.model.ListItem;
import app.core.flow.ResultSink;
import app.core.states.StateChange;
import app.core.states.StatesManager;
import app.frames.Messages;
import app.plugins.triggers.PluginTrigger;
import app.util.ThemeColors;
import app.http.VariableResolver;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginEvent extends EventBlock {

    /**
     * Comparison menus that createRow offers, picked by compareType. The numeric ids are the
     * compareOption values that evaluate switches on. They sit in separate ranges (0-1, 10-21,
     * 100-103), so one int names both the menu and the test. Changing an id here means changing
     * the matching case in evaluate. The lists are static and shared by every instance.
     */
    private static ArrayList<ListItem> textOptions = new ArrayList<>();
    private static ArrayList<ListItem> choiceOptions = new ArrayList<>();
    private static ArrayList<ListItem> numberOptions = new ArrayList<>();

    static {
        choiceOptions.add(new ListItem(0, Messages.get("Compare.is_equal")));
        choiceOptions.add(new ListItem(1, Messages.get("Compare.is_not_equal")));

        textOptions.add(new ListItem(10, Messages.get("Compare.is_equal")));
        textOptions.add(new ListItem(11, Messages.get("Compare.is_not_equal")));
        textOptions.add(new ListItem(12, Messages.get("Compare.contains")));
        textOptions.add(new ListItem(13, Messages.get("Compare.does_not_contain")));
        textOptions.add(new ListItem(14, Messages.get("Compare.begins_with")));
        textOptions.add(new ListItem(15, Messages.get("Compare.ends_with")));
        textOptions.add(new ListItem(16, Messages.get("Compare.size_is")));
        textOptions.add(new ListItem(17, Messages.get("Compare.size_is_not")));
        textOptions.add(new ListItem(18, Messages.get("Compare.size_greater_than")));
        textOptions.add(new ListItem(19, Messages.get("Compare.size_less_than")));
        textOptions.add(new ListItem(20, Messages.get("Compare.is_equal_case_sensitive")));
        textOptions.add(new ListItem(21, Messages.get("Compare.is_not_equal_case_sensitive")));

        numberOptions.add(new ListItem(100, Messages.get("Compare.is_equal")));
        numberOptions.add(new ListItem(101, Messages.get("Compare.is_not_equal")));
        numberOptions.add(new ListItem(102, Messages.get("Compare.is_greater_than")));
        numberOptions.add(new ListItem(103, Messages.get("Compare.is_less_than")));
    }

    /**
     * Compared, ignoring case, with a PluginTrigger's event id in evaluate.
     */
    private String eventId;
    private String pluginId;
    private String name;
    /**
     * Display template for createRow: literal text mixed with placeholders that start with $val
     * and $comp.
     */
    private String format;
    /**
     * parse accepts only text, choice or none. createRow shows a combo box for choice and a
     * ValueField for anything else.
     */
    private String valueType;
    private String expectedValue;
    /**
     * Set by parse to 2 for communicate and 1 for execute. It is not written by toJson.
     */
    private int type;
    /**
     * State id a StateChange must carry, compared ignoring case. It is also the key used to look
     * up choices supplied by the state store.
     */
    private String valueStateId;
    private ArrayList<String> choices = new ArrayList<>();
    /**
     * The default none makes evaluate use plain case-insensitive equality and ignore
     * compareOption. Other values decide which static menu createRow shows.
     */
    private String compareType = "none";
    /**
     * -1 matches no case label in evaluate, so it falls to the default equality test until the
     * user picks an option.
     */
    private int compareOption = -1;
    /**
     * Configured side of the comparison, edited through the row's value control. evaluate treats
     * null as the empty string.
     */
    private String value;
    private ValueField valueField;

    /**
     * Stored and saved exactly as given; the shown methods only pass it through.
     */
    private JSONArray localStates = new JSONArray();

    private int selectedIndex = -1;
    /**
     * Color text copied from a subcategory by parse and saved under kpip. It stays empty when no
     * subcategory color applies.
     */
    private String pip = "";

    /**
     * Holds the combo built for the latest $val token. Its action handler reads the chosen value
     * back through this field.
     */
    ComboBox<String> valueCombo;

    /**
     * Writes the saved form under short keys, tagged PLUGIN_EVENT. With org.json, putting a null
     * value removes the key, so unset fields are simply absent; fromJson copes with that by
     * checking each key. The choices list is written as a JSON array. type and selectedIndex are
     * not written.
     */
    @Override
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("KEY_TYPE", "PLUGIN_EVENT");
        o.put("kIEn", isEnabled());
        o.put("kID", eventId);
        o.put("kPID", pluginId);
        o.put("kName", name);
        o.put("kFormat", format);
        o.put("kVT", valueType);
        o.put("kEV", expectedValue);
        o.put("kVSI", valueStateId);
        o.put("kChoices", choices);
        o.put("kVal", value);
        o.put("kpip", pip);

        o.put("kLS", localStates);

    	o.put("kCO", compareType);
        o.put("kCSO", compareOption);
        return o;
    }

    /**
     * Reads each key only when it is present, so an absent key leaves the current field value as
     * it was instead of clearing it. A key present with the wrong JSON type makes getString or
     * getInt throw a JSONException, which is not caught here. kChoices replaces the list contents
     * rather than adding to them.
     */
    @Override
    public void fromJson(String s) {
        JSONObject o = new JSONObject(s);
        if (o.has("kID"))
            eventId = o.getString("kID");
        if (o.has("kPID"))
            pluginId = o.getString("kPID");
        if (o.has("kName"))
            name = o.getString("kName");
        if (o.has("kFormat"))
            format = o.getString("kFormat");
        if (o.has("kVT"))
            valueType = o.getString("kVT");
        if (o.has("kVal"))
            value = o.getString("kVal");
        if (o.has("kChoices")) {
            JSONArray savedChoices = o.getJSONArray("kChoices");
            choices.clear();
            for (int i = 0; i < savedChoices.length(); i++)
                choices.add(savedChoices.getString(i));
        }
        if (o.has("kEV"))
            expectedValue = o.getString("kEV");
        if (o.has("kVSI"))
            valueStateId = o.getString("kVSI");
        if (o.has("kpip"))
            pip = o.getString("kpip");

        if (o.has("kLS")) {
            localStates = o.getJSONArray("kLS");
        }

        if (o.has("kIEn"))
            setEnabled(o.optBoolean("kIEn", true));

        if (o.has("kCO"))
            compareType = o.getString("kCO");
        if (o.has("kCSO"))
            compareOption = o.getInt("kCSO");
    }

    /**
     * Compact JSON text of toJson, without indentation.
     */
    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public void execute(ResultSink resultSink) {

    }

    @Override
    public int evaluate(Trigger action, ExecutionContext context, int xPosition, int yPosition, ResultSink resultSink, ContextExecutor contextStatesExecutor) {
        // Returns MATCH when the trigger matches this event and NO_MATCH otherwise; every path that
        // does not match falls through to the final return NO_MATCH.
        if (action instanceof PluginTrigger trigger) {
            // A match needs an available context. With an executor, its condition at index 1 must
            // be met; without one, the global ExecutionManager must be running. If either check
            // fails, contextAvailable stays false and the method ends at NO_MATCH.
            boolean contextAvailable = true;
            if (contextStatesExecutor != null) {
                if (!contextStatesExecutor.getConditions().get(1).isMet()) {
                    contextAvailable = false;
                }
            } else if (!ExecutionManager.getInstance().isRunning()) {
                contextAvailable = false;
            }
            // equalsIgnoreCase returns false for a null configured id, so an event without an id
            // never matches here.
            if (contextAvailable && trigger.getEventId().equalsIgnoreCase(getEventId())) {
                return MATCH;
            }
        } else if (action instanceof StateChange stateChange) {

            boolean contextAvailable = true;
            if (contextStatesExecutor != null) {
                if (!contextStatesExecutor.getConditions().get(1).isMet()) {
                    contextAvailable = false;
                }
            } else if (!ExecutionManager.getInstance().isRunning()) {
                contextAvailable = false;
            }

            if (contextAvailable) {

                // Only a change that carries a non-null value for the configured state id is
                // compared. Everything else ends at NO_MATCH.
                if (stateChange != null && stateChange.getValue() != null && stateChange.getStateId().equalsIgnoreCase(getValueStateId())) {

                    // A null configured value is compared as the empty string. Otherwise it first
                    // passes through VariableResolver with the current result sink.
                    String value = "";
                    if (getValue() != null) {
                        value = VariableResolver.resolve(getValue(), resultSink);
                    }

                    // With compareType none, compareOption is ignored and the test is
                    // case-insensitive equality. For example, a configured ON matches a state
                    // value of on.
                    if (compareType.equalsIgnoreCase("none")) {
                        if (value.equalsIgnoreCase(stateChange.getValue())) {
                            return MATCH;
                        }
                    } else {

                        // In each case below, value is the configured side and compareTo is the
                        // incoming state value. A case that fails breaks out of the switch, and
                        // the method then returns NO_MATCH.
                        String compareTo = stateChange.getValue();

                        switch (compareOption) {
                            // Options 0 and 1 come from choiceOptions and test case-insensitive
                            // equality and inequality.
                            case 0: {
                                if (value.equalsIgnoreCase(compareTo)) {
                                    return MATCH;
                                }
                                break;
                            }
                            case 1: {
                                if (!value.equalsIgnoreCase(compareTo)) {
                                    return MATCH;
                                }
                                break;
                            }

                            // Options 10 and 11 repeat that test for the text menu. Cases 20 and
                            // 21 below are the case-sensitive forms.
                            case 10: {
                                if (value.equalsIgnoreCase(compareTo)) {
                                    return MATCH;
                                }
                                break;
                            }
                            case 11: {
                                if (!value.equalsIgnoreCase(compareTo)) {
                                    return MATCH;
                                }
                                break;
                            }
                            // The substring, prefix and suffix tests are case-sensitive and ask
                            // whether the state value holds the configured text. For example,
                            // value ab with state xaby matches 12. An empty configured value is
                            // contained in, starts and ends every string, so 12, 14 and 15 then
                            // always match and 13 never does.
                            case 12: {
                                if (compareTo.contains(value)) {
                                    return MATCH;
                                }
                                break;
                            }
                            case 13: {
                                if (!compareTo.contains(value)) {
                                    return MATCH;
                                }
                                break;
                            }
                            case 14: {
                                if (compareTo.startsWith(value)) {
                                    return MATCH;
                                }
                                break;
                            }
                            case 15: {
                                if (compareTo.endsWith(value)) {
                                    return MATCH;
                                }
                                break;
                            }
                            // The size tests compare the state value's character count with the
                            // configured number, which intValue truncates, so 4.9 acts as 4.
                            // Example for 18: state hello has length 5, the configured value is 4,
                            // and 5 > 4 matches. A configured value that is not a number throws;
                            // the exception is swallowed and the result is NO_MATCH.
                            case 16: {
                                try {
                                    BigDecimal valueNum = new BigDecimal(value);
                                    if (compareTo.length() == valueNum.intValue()) {
                                        return MATCH;
                                    }
                                } catch (Exception ignored) {

                                }
                                break;
                            }
                            case 17: {
                                try {
                                    BigDecimal valueNum = new BigDecimal(value);
                                    if (compareTo.length() != valueNum.intValue()) {
                                        return MATCH;
                                    }
                                } catch (Exception ignored) {

                                }
                                break;
                            }
                            case 18: {
                                try {
                                    BigDecimal valueNum = new BigDecimal(value);
                                    if (compareTo.length() > valueNum.intValue()) {
                                        return MATCH;
                                    }
                                } catch (Exception ignored) {

                                }
                                break;
                            }
                            case 19: {
                                try {
                                    BigDecimal valueNum = new BigDecimal(value);
                                    if (compareTo.length() < valueNum.intValue()) {
                                        return MATCH;
                                    }
                                } catch (Exception ignored) {

                                }
                                break;
                            }
                            // Exact, case-sensitive equality: Abc does not equal abc here, unlike
                            // in cases 0 and 10.
                            case 20: {
                                if (value.equals(compareTo)) {
                                    return MATCH;
                                }
                                break;
                            }
                            case 21: {
                                if (!value.equals(compareTo)) {
                                    return MATCH;
                                }
                                break;
                            }

                            // The numeric tests parse both sides as BigDecimal and compare the
                            // state value with the configured one. BigDecimal.compareTo ignores
                            // scale, so 2.0 equals 2 under 100. If either side fails to parse, the
                            // exception is swallowed and the result is NO_MATCH.
                            case 100: {
                                try {
                                    BigDecimal valueNum = new BigDecimal(value);
                                    BigDecimal compareToNum = new BigDecimal(compareTo);
                                    if (compareToNum.compareTo(valueNum) == 0) {
                                        return MATCH;
                                    }
                                } catch (Exception ignored) {

                                }

                                break;
                            }
                            case 101: {
                                try {
                                    BigDecimal valueNum = new BigDecimal(value);
                                    BigDecimal compareToNum = new BigDecimal(compareTo);
                                    if (compareToNum.compareTo(valueNum) != 0) {
                                        return MATCH;
                                    }
                                } catch (Exception ignored) {

                                }
                                break;
                            }
                            // 102 matches when the state value is greater than the configured
                            // value, for example state 7 against configured 5. 103 matches when it
                            // is smaller.
                            case 102: {
                                try {
                                    BigDecimal valueNum = new BigDecimal(value);
                                    BigDecimal compareToNum = new BigDecimal(compareTo);
                                    if (compareToNum.compareTo(valueNum) > 0) {
                                        return MATCH;
                                    }
                                } catch (Exception ignored) {

                                }
                                break;
                            }
                            case 103: {
                                try {
                                    BigDecimal valueNum = new BigDecimal(value);
                                    BigDecimal compareToNum = new BigDecimal(compareTo);
                                    if (compareToNum.compareTo(valueNum) < 0) {
                                        return MATCH;
                                    }
                                } catch (Exception ignored) {
                                }

                                break;
                            }
                            // Any other option, including the initial -1, falls back to
                            // case-insensitive equality.
                            default: {
                                if (value.equalsIgnoreCase(stateChange.getValue())) {
                                    return MATCH;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
        return NO_MATCH;
    }

    /**
     * Builds an event from one plugin definition object. It checks the required keys in this
     * order: name, id, format, type, valueType, valueStateId. The first missing or invalid one is
     * logged and null is returned. Any JSONException, such as a key holding a non-string value,
     * also returns null, so callers must handle null. Optional keys add the expected value, the
     * choices, the compare type, the subcategory color and name, and the local states.
     */
    public static PluginEvent parse(JSONObject json, PluginContext plugin, PluginRegistry registry) {

        PluginEvent e = new PluginEvent();
        e.setPluginId(plugin.getId());
        try {
            if (!json.has("name")) {
                Logger.getInstance().error("Plugin System", "Missing Data: Event needs a name, \"name\":\"eventname\" ");
                return null;
            }
            e.setName(json.getString("name"));

            if (!json.has("id")) {
                Logger.getInstance().error("Plugin System", "Missing Data: Event needs an id, \"id\":\"idtext\" ");
                return null;
            }
            e.setEventId(json.getString("id"));
            if (!json.has("format")) {
                Logger.getInstance().error("Plugin System", "Missing Data: Action needs a format, \"format\":\"format_text\" ");
                return null;
            }
            e.setFormat(json.getString("format"));

            if (!json.has("type")) {
                Logger.getInstance().error("Plugin System", "Missing Data: Event needs a type, \"type\":\"communicate\" ");
                return null;
            }
            // The type string becomes an int: communicate sets 2, execute sets 1, and anything
            // else rejects the event.
            switch (json.getString("type")) {
                case "communicate": {
                    e.setType(2);
                    break;
                }
                case "execute": {
                    e.setType(1);
                    break;
                }
                default: {
                    Logger.getInstance().error("Plugin System", "Incorrect Data: Event needs a valid type, \"type\":\"communicate\" ");
                    return null;
                }
            }

            if (!json.has("valueType")) {
                Logger.getInstance().error("Plugin System", "Missing Data: Event needs a valueType, \"type\":\"text\" or \"type\":\"choice\" or \"type\":\"none\"");
                return null;
            }

            // valueType is stored before it is checked, but an unknown value still returns null,
            // so the partly built event is never handed out.
            String valueType = json.getString("valueType");
            e.setValueType(valueType);
            switch (valueType) {
                case "text":
                case "choice":
                case "none": {
                    // valid, do nothing
                    break;
                }
                default: {
                    Logger.getInstance().error("Plugin System", "Incorrect Data: Event needs a valid value type, \"type\":\"text\" or \"type\":\"choice\" or \"type\":\"none\" ");
                    return null;
                }
            }

            if (!json.has("valueStateId")) {
                Logger.getInstance().error("Plugin System", "Missing Data: Event needs an valueStateId, \"valueStateId\":\"idtext\" ");
                return null;
            }
            e.setValueStateId(json.getString("valueStateId"));

            if (json.has("expectedValue")) {
                e.setExpectedValue(json.getString("expectedValue"));
            }

            // Choices are appended in order. This is the list getChoices falls back to when the
            // state store has none.
            if (json.has("valueChoices")) {
                JSONArray choices = json.getJSONArray("valueChoices");
                for (int i = 0; i < choices.length(); i++) {
                    e.addChoice(choices.getString(i));
                }
            }

            // The JSON key compareOptions supplies compareType. compareOption stays at -1 until it
            // is chosen in the row.
            if (json.has("compareOptions")) {
                e.setCompareType(json.getString("compareOptions"));
            }

            // A known subcategory replaces the event's name with the plugin's category name for
            // that subcategory, and supplies the pip color when that color is non-blank. An
            // unknown subcategory id is logged but does not reject the event, which keeps its own
            // name.
            if (json.has("subCategoryId")) {
                SubCategory subCategory = registry.getSubCategory(json.optString("subCategoryId", "Error"));
                if (subCategory != null && subCategory.getColor() != null && !subCategory.getColor().isBlank()) {
                    e.setPip(subCategory.getColor());
                }
                if (subCategory != null) {
                    e.setName(plugin.getCategoryName(subCategory.getId()));
                } else {
                    Logger.getInstance().error("Plugin System", "Error in JSON structure: Event is pointing to a subCategoryId that is not defined.");
                }
            }

            if (json.has("localstates")) {
                e.setLocalStates(json.getJSONArray("localstates"));
            }
        } catch (JSONException je) {
            Logger.getInstance().error("Plugin System", "Error in JSON structure: " + je.getLocalizedMessage());
            return null;
        }
        return e;
    }

    public void setLocalStates(JSONArray localStates) {
    	this.localStates = localStates;
    }

    public JSONArray getLocalStates() {
    	return this.localStates;
    }

    private void addChoice(String choice) {
        this.choices.add(choice);
    }

    /**
     * Choices registered in StatesManager for valueStateId take priority. The list from the
     * definition is used only when that lookup returns null, so even an empty state list wins over
     * the defined one.
     */
    public ArrayList<String> getChoices() {
        // get choices from states
        ArrayList<String> stateChoices = StatesManager.getInstance().getChoices(valueStateId);

        return (stateChoices == null) ? choices : stateChoices;
    }

    /**
     * Replaces the list reference itself, so later changes to the passed list show through here.
     */
    public void setChoices(ArrayList<String> choices) {
        this.choices = choices;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String id) {
        this.eventId = id;
    }

    public void setPluginId(String id) {
        this.pluginId = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String type) {
        this.compareType = type;
    }

    public int getCompareOption() {
        return compareOption;
    }

    public void setCompareOption(int option) {
        this.compareOption = option;
    }

    public void setExpectedValue(String value) {
        this.expectedValue = value;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getValueStateId() {
        return valueStateId;
    }

    public void setValueStateId(String valueStateId) {
        this.valueStateId = valueStateId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Title and description are built the same way. Both fall back to the bare label when no name
     * is set.
     */
    @Override
    public String getTitle() {
        if (name != null) {
            return "Plug-in event - " + name;
        }
        return "Plug-in event";
    }

    @Override
    public String getDescription() {
        if (name != null) {
            return "Plug-in event - " + name;
        }
        return "Plug-in event";
    }

    @Override
    public String getLabel() {
        return name;
    }

    @Override
    public Color getBackgroundColor() {
        return ThemeColors.EVENT_COLOR;
    }

    @Override
    public Color getAccentColor() {
        return ThemeColors.EVENT_ACCENT_COLOR;
    }

    @Override
    public boolean isAction() {
        return false;
    }

    @Override
    public boolean isEvent() {
        return true;
    }

    /**
     * Fixed key for every instance, whatever its eventId.
     */
    @Override
    public String getEventKey() {
        return "ON_STATE_AWARENESS_CHANGE";
    }

    // splits the format into literal text runs and $placeholders
    private List<String> tokenize(String expression) {
        List<String> tokens = new ArrayList<>();
        // Each match is either a run of characters without $ or a $ followed by word characters,
        // and each is trimmed. Example: When $val is $compare yields When, $val, is and $compare.
        // A $ not followed by a word character matches neither alternative and is dropped. A run
        // of only spaces trims to an empty token.
        Matcher matcher = Pattern.compile("([^$]+)|\\$\\w+").matcher(expression);

        while (matcher.find()) {
            tokens.add(matcher.group().trim());
        }

        return tokens;
    }

    /**
     * Turns the format into one row of styled segments. Plain tokens become labels, tokens
     * starting with $val become the value editor, and tokens starting with $comp become the
     * comparison menu. The editors write straight into value and compareOption, which evaluate
     * reads. y sets each segment's top margin and w its bottom margin.
     */
    public HBox createRow(int x, int y, int w, int h, int margin) {

        final String bc = ThemeColors.toHex(getBackgroundColor());
        final String bcA = ThemeColors.toHex(getAccentColor());

        HBox hbox = new HBox(0); // set spacing to 0

        String strFormat = getFormat();

        // With compareType none, the placeholder is replaced by fixed text before tokenizing. The
        // row then reads as an equality test and offers no comparison menu for $compare.
        if(compareType.equalsIgnoreCase("none")) {
        	strFormat = strFormat.replace("$compare", "is equal");
        }

        boolean isFirst = true;

        // A single token gets rounded corners on its own. Otherwise only the first and last
        // segments are rounded.
        List<String> matchList = tokenize(strFormat);
        boolean matchSingle = false;
        if (matchList.size() == 1) {
            matchSingle = true;
        }

        for (int mi = 0; mi < matchList.size(); mi++) {
            String match = matchList.get(mi);
            // Base style shared by every segment; the corner radius is appended according to
            // position.
            String styl = "-fx-background-color: " + bc + "; " + "-fx-pref-height: 36px; -fx-text-fill: #ffffff;";

            // round the outer corners of the first and last segment
            if (matchSingle) {
                // CSS gives radii in the order top-left, top-right, bottom-right, bottom-left. So
                // a lone segment keeps its bottom-left corner square, the first segment rounds
                // only its top-left, the last rounds its right side, and middle segments stay
                // square.
                styl += "-fx-background-radius: 10 10 10 0;";
            } else {
                if (isFirst) {
                    styl += "-fx-background-radius: 10 0 0 0;";
                } else {
                    // if this is the last
                    if (mi == matchList.size() - 1) {
                        styl += "-fx-background-radius: 0 10 10 0;";
                    }
                }
            }


            // Because of startsWith, any token beginning with $val, such as $value, becomes the
            // value editor.
            if (match.startsWith("$val")) {

                StackPane segment = new StackPane();

                segment.setStyle(styl + "-fx-padding: 0 10 0 10;");

                // For choice, the items come from getChoices and are read once, when the row is
                // built.
                if (getValueType().equalsIgnoreCase("choice")) {

                    valueCombo = new ComboBox<>();
                    valueCombo.setStyle("-fx-background-color: " + bcA + ";-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;-fx-text-fill: #ffffff;");
                    valueCombo.setCellFactory(view -> new PluginEventCell(this, bcA));
                    // Selecting an item stores it straight into value, the configured side of
                    // evaluate's comparison.
                    valueCombo.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            setValue(valueCombo.getValue());
                        }
                    });
                    valueCombo.getItems().addAll(getChoices());
                    valueCombo.setValue(getValue());
                    segment.getChildren().add(valueCombo);

                } else {
                    // Other value types get a ValueField, whose callback stores each entered value
                    // into value.
                    valueField = new ValueField(arg -> setValue(arg));
                    valueField.setValue(getValue());
                    valueField.setColors(bcA, bc);
                    segment.getChildren().add(valueField);
                }

                hbox.getChildren().add(segment);
                HBox.setMargin(segment, new Insets(y, 0, w, 0));
            } else if (match.startsWith("$comp")) {

                StackPane segment = new StackPane();

                segment.setStyle(styl + "-fx-padding: 0 10 0 10;");

                final ComboBox<ListItem> cbox = new ComboBox<ListItem>();
                cbox.setStyle("-fx-background-color: " + bcA + ";-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;-fx-text-fill: #ffffff;");
                cbox.setCellFactory(view -> new ListCell<>() {
                    @Override
                    protected void updateItem(ListItem item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty || item == null) {
                            setText(null);
                            setStyle(null);
                        } else {
                            setText(item.getText());
                            setStyle("-fx-background-color: " + bcA + ";");
                        }
                    }
                });
                cbox.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        // Stores the selected item's id, which is one of the case labels evaluate
                        // switches on.
                        int option = cbox.getValue().getId();
                        setCompareOption(option);
                    }
                });

                // set options depending on type

                if (compareType.equalsIgnoreCase("none")) {
                	// The menu follows compareType: choice, choices and none get the equality
                	// pair, text or string the text tests, and number or nr the numeric tests. Any
                	// other compareType leaves the menu empty. findById preselects the saved
                	// option from the same list.
                	cbox.getItems().addAll(choiceOptions);
                    cbox.setValue(ListItem.findById(getCompareOption(), choiceOptions));
                }else if (compareType.equalsIgnoreCase("choices") || compareType.equalsIgnoreCase("choice")) {
                	cbox.getItems().addAll(choiceOptions);
                	cbox.setValue(ListItem.findById(getCompareOption(), choiceOptions));
                } else if (compareType.equalsIgnoreCase("string") || compareType.equalsIgnoreCase("text")) {
                	cbox.getItems().addAll(textOptions);
                	cbox.setValue(ListItem.findById(getCompareOption(), textOptions));
                } else if (compareType.equalsIgnoreCase("number") || compareType.equalsIgnoreCase("nr")) {
                	cbox.getItems().addAll(numberOptions);
                	cbox.setValue(ListItem.findById(getCompareOption(), numberOptions));
                }
                segment.getChildren().add(cbox);

                hbox.getChildren().add(segment);
                HBox.setMargin(segment, new Insets(y, 0, w, 0));
            } else {
                // Literal text, already trimmed by tokenize, shown with the segment style.
                Label label = new Label(match);

                label.setStyle(styl);
                hbox.getChildren().add(label);
                HBox.setMargin(label, new Insets(y, 0, w, 0));
            }

            // Cleared after the first token, so only that one gets the first-segment rounding.
            isFirst = false;
        }

        return hbox;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Accepts any string; parse passes only non-blank subcategory colors.
     */
    public void setPip(String colorPip) {
        this.pip = colorPip;
    }

    /**
     * The block's view is the same row that createRow builds.
     */
    @Override
    public Pane createView(int x, int y, int w, int h, int margin) {
        return createRow(x, y, w, h, margin);
    }

    /**
     * Renders the entries of the $val combo as text on the accent color passed in, with its own
     * padding and a 22-point font.
     */
    static class PluginEventCell extends ListCell<String> {

        String color;
        PluginEvent event;

        PluginEventCell(PluginEvent event, String color) {
            this.event = event;
            this.color = color;
        }

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // Empty cells are cleared of text and style because JavaFX reuses cells as the list
            // scrolls.
            if (empty || item == null) {
                setText(null);
                setStyle(null);
            } else {
                setText(item);
                setFont(new Font("Cambria", 22));
                setStyle("-fx-background-color:" + color + ";-fx-padding: 6 10 6 10;");
            }
            // Alignment is applied to empty and filled cells alike.
            setAlignment(Pos.CENTER_LEFT);
        }
    }
}
