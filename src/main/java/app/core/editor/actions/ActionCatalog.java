package app.core.editor.actions;

import app.action.http.HttpDeleteAction;
import app.action.http.HttpGetAction;
import app.action.http.HttpPatchAction;
import app.action.http.HttpPostAction;
import app.actions.control.logic.BlockEnd;
import app.actions.control.logic.ElseBlock;
import app.actions.control.logic.FlowRef;
import app.actions.control.logic.IfStart;
import app.actions.control.logic.ScopeEnd;
import app.actions.control.logic.ScopeStart;
import app.actions.control.logic.WhileStart;
import app.actions.control.logic.WhileStartAlias;
import app.actions.control.values.SingleValueAction;
import app.actions.groups.logic.BlockEndAlt;
import app.actions.groups.logic.GroupStart;
import app.actions.system.OpenAction;
import app.clipboard.actions.ActivateProcessAction;
import app.clipboard.actions.ClipboardToValueAction;
import app.clipboard.actions.CopyFileToClipboardAction;
import app.clipboard.actions.CopyImageToClipboardAction;
import app.core.base.grid.ViewAction;
import app.core.logging.Logger;
import app.gui.values.ValueRegistry;
import app.gui.values.model.ValueReference;
import app.integrations.twitch.TwitchTestEvents;
import app.model.flows.FlowNode;
import app.model.flows.FlowRegistry;
import app.plugins.ColorPluginEvent;
import app.plugins.event.PluginEvent;
import app.plugins.event.PluginRegistry;
import app.string.manipulation.TrimValueAction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The catalog of every block the user can add, as ViewAction entries. Category 3 holds the events
 * (the plugin events of PluginRegistry); every other category (the EditorMode kinds) gives the
 * actions and the flow logic (blocks and calls of the saved flows).
 * It also maps a saved KEY_TYPE back to its class when lists are loaded.
 */
public class ActionCatalog {

    public static final int CATEGORY_EVENTS = 3;

    /** Catalog id of the first "call flow" entry; the flow's id is added. */
    private static final int FLOW_REF_BASE_ID = 100000;

    /** The action classes of category 1, in catalog order. */
    private static final List<Class<? extends Action>> ACTIONS = List.of(
            HttpGetAction.class, HttpPostAction.class, HttpPatchAction.class, HttpDeleteAction.class,
            ClipboardToValueAction.class, CopyFileToClipboardAction.class, CopyImageToClipboardAction.class,
            TrimValueAction.class, ActivateProcessAction.class, OpenAction.class);

    private static Map<String, Class<? extends Action>> types;

    private final ArrayList<ViewAction> entries;

    private ActionCatalog(ArrayList<ViewAction> entries) {
        this.entries = entries;
    }

    /**
     * @return the entries found
     */
    public ArrayList<ViewAction> list() {
        return entries;
    }

    /**
     * The entries of a category whose name contains the filter (ignoring case; blank = all).
     */
    public static ActionCatalog find(int category, String filter) {
        ArrayList<ViewAction> all = new ArrayList<>();
        // Category 3 gets only events; every other category gets the same actions and logic
        // entries.
        if (category == CATEGORY_EVENTS) {
            addBuiltInEvents(all);
            all.addAll(PluginRegistry.getInstance().getEventEntries());
        } else {
            addActions(all);
            addLogic(all);
        }
        // The filter is matched against each entry's toString, both lower-cased; a null or blank
        // filter keeps everything.
        String f = filter == null ? "" : filter.trim().toLowerCase();
        ArrayList<ViewAction> out = new ArrayList<>();
        for (ViewAction v : all) {
            if (f.isEmpty() || v.toString().toLowerCase().contains(f)) {
                out.add(v);
            }
        }
        return new ActionCatalog(out);
    }

    private static void addActions(ArrayList<ViewAction> out) {
        // Action ids follow the position in ACTIONS, from 1, so inserting or reordering a class
        // shifts the ids after it. Logic uses 201 to 209, value events start at 301, Twitch events
        // at 401, flow calls at 100000.
        int id = 1;
        for (Class<? extends Action> c : ACTIONS) {
            Action a = newInstance(c);
            // A class that cannot be instantiated still gets an entry, under its simple name, so
            // later ids do not shift.
            out.add(new ViewAction(id++, a == null ? c.getSimpleName() : a.getTitle(), c, null));
        }
    }

    private static void addLogic(ArrayList<ViewAction> out) {
        out.add(new ViewAction(201, "If", IfStart.class, null));
        out.add(new ViewAction(202, "Else", ElseBlock.class, null));
        // One BlockEnd closes both if and while.
        out.add(new ViewAction(203, "End if / while", BlockEnd.class, null));
        out.add(new ViewAction(204, "While", WhileStart.class, null));
        // An alias entry: create() builds a plain WhileStart for it.
        out.add(new ViewAction(205, "Repeat while", WhileStartAlias.class, null));
        out.add(new ViewAction(206, "Scope", ScopeStart.class, null));
        out.add(new ViewAction(207, "End scope", ScopeEnd.class, null));
        out.add(new ViewAction(208, "Group", GroupStart.class, null));
        out.add(new ViewAction(209, "End group", BlockEndAlt.class, null));
        for (FlowNode flow : FlowRegistry.getInstance().getFlows()) {
            // A flow with id 7 gets catalog id 100007. The flow id goes in as text, as the first
            // arg read by create().
            out.add(new ViewAction(FLOW_REF_BASE_ID + flow.getId(), "Flow: " + flow.getName(), FlowRef.class,
                    new Object[] {"" + flow.getId()}));
        }
    }

    /**
     * The events that need no plugin: "a value changes" for each global value (a PluginEvent on
     * that state, compared as text) and the Twitch events (a PluginEvent on the event id).
     */
    private static void addBuiltInEvents(ArrayList<ViewAction> out) {
        // Value events are numbered in the registry's order, so their ids follow that order.
        int id = 301;
        for (ValueReference v : ValueRegistry.getInstance().getAll()) {
            String name = "Value changes: " + v.getName();
            out.add(new ViewAction(id++, name, PluginEvent.class, new Object[] {"VALUE_CHANGED", name, 1,
                    "When " + v.getName() + " $compare $value", "text", new ArrayList<String>(), v.getId(), null, "text"}));
        }
        id = 401;
        // Several test events can share one event id; each id is listed once, in first-seen order.
        ArrayList<String> twitchIds = new ArrayList<>();
        for (TwitchTestEvents t : TwitchTestEvents.values()) {
            if (!twitchIds.contains(t.eventId)) {
                twitchIds.add(t.eventId);
            }
        }
        // The raid event id comes last, after the ids taken from TwitchTestEvents.
        twitchIds.add("ON_TWITCH_NEW_RAID_EVENT");
        for (String eventId : twitchIds) {
            // ON_TWITCH_BITS_EVENT -> "Twitch bits"
            String words = eventId.replaceFirst("^ON_", "").replaceFirst("_EVENT$", "").replace('_', ' ').toLowerCase();
            String name = Character.toUpperCase(words.charAt(0)) + words.substring(1);
            out.add(new ViewAction(id++, name, PluginEvent.class,
                    new Object[] {eventId, name, 1, name, "none", new ArrayList<String>(), "", null, "none"}));
        }
    }

    /**
     * Creates the block of a catalog entry with its preset (the first arg is the value of a
     * single-value block, the flow id of a flow call). Returns null when it cannot be created.
     */
    public static Action create(ViewAction entry) {
        // A block made from the alias entry is a plain WhileStart.
        Class<?> c = entry.getActionClass() == WhileStartAlias.class ? WhileStart.class : entry.getActionClass();
        Action a = newInstance(c);
        Object[] args = entry.getArgs();
        // Only a SingleValueAction takes the preset. The first arg must be a String, or the cast
        // throws ClassCastException.
        if (a instanceof SingleValueAction && args != null && args.length > 0) {
            ((SingleValueAction) a).setValue((String) args[0]);
        }
        return a;
    }

    /**
     * Creates a new block of the type saved under KEY_TYPE (a catalog type name or a class name).
     *
     * @throws Exception when the type is unknown or cannot be created
     */
    public static Action create(String keyType) throws Exception {
        // Known type keys are looked up first; any other key is taken as a fully qualified class
        // name.
        Class<? extends Action> c = getTypes().get(keyType);
        if (c == null) {
            Class<?> k = Class.forName(keyType);
            // A loaded class that is not an Action is rejected before any instance is made.
            if (!Action.class.isAssignableFrom(k)) {
                throw new IllegalArgumentException("Not an action type: " + keyType);
            }
            c = k.asSubclass(Action.class);
        }
        // A public no-arg constructor is required; without one this throws NoSuchMethodException.
        return c.getConstructor().newInstance();
    }

    /**
     * Creates the block saved in the JSON (by its KEY_TYPE) and loads it. Unknown types are
     * logged and give null.
     */
    public static Action fromJson(JSONObject o) {
        // A missing KEY_TYPE fails in create and is logged like any unknown type.
        String type = o.optString(Action.KEY_TYPE, "");
        Action a;
        try {
            a = create(type);
        } catch (Exception | LinkageError e) {
            Logger.getInstance().error("Actions", "Unknown action type: " + type);
            return null;
        }
        // Loading the settings is outside the try, so an error while reading them reaches the
        // caller.
        a.fromJson(o.toString());
        return a;
    }

    /**
     * Loads a saved list; entries of unknown type are left out.
     */
    public static ArrayList<Action> listFromJson(JSONArray arr) {
        ArrayList<Action> out = new ArrayList<>();
        // A null array gives an empty list.
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                // getJSONObject throws for an element that is not an object; only blocks of
                // unknown type are skipped.
                Action a = fromJson(arr.getJSONObject(i));
                if (a != null) {
                    out.add(a);
                }
            }
        }
        return out;
    }

    public static JSONArray listToJson(List<? extends Action> actions) {
        JSONArray arr = new JSONArray();
        for (Action a : actions) {
            arr.put(a.toJson());
        }
        return arr;
    }

    /**
     * synchronized, so a concurrent first load builds the map once; after that the same map is
     * returned.
     */
    private static synchronized Map<String, Class<? extends Action>> getTypes() {
        if (types == null) {
            types = new LinkedHashMap<>();
            for (Class<? extends Action> c : ACTIONS) {
                Action a = newInstance(c);
                if (a != null) {
                    // Keyed by the KEY_TYPE the block itself writes, so a subclass that writes its
                    // own type name still maps back to its class.
                    types.put(a.toJson().optString(Action.KEY_TYPE, a.getTypeKey()), c);
                }
            }
            // Plugin events are not in ACTIONS, so they are added under fixed keys.
            types.put("PLUGIN_EVENT", PluginEvent.class);
            types.put(ColorPluginEvent.TYPE, ColorPluginEvent.class);
        }
        return types;
    }

    private static Action newInstance(Class<?> c) {
        try {
            return (Action) c.getConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            Logger.getInstance().error("Actions", "Cannot create " + c.getName() + ": " + e);
            return null;
        }
    }
}
