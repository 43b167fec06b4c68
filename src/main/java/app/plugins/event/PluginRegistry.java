package app.plugins.event;

import app.core.base.grid.ViewAction;
import app.core.common.AppDirectories;
import app.core.logging.Logger;
import app.core.states.StatesManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The installed plugins. Each plugin is a folder in the plugins folder with the entry file
 * {@value #ENTRY_FILE}: {"id":…, "name":…, "subCategories":[{"id","name","color"}],
 * "events":[…], "states":[{"id","default","choices":[…]}]} where each event is read by
 * {@link PluginEvent#parse} and each state is registered with StatesManager. The plugin events are
 * the catalog's events (ActionCatalog category 3).
 */
public class PluginRegistry {

    public static final String ENTRY_FILE = "plugin.json";

    /**
     * Created lazily by getInstance(); the plugin folders are read on first use, not at creation.
     */
    private static PluginRegistry instance;

    private final Map<String, PluginContext> plugins = new LinkedHashMap<>();
    private final Map<String, SubCategory> subCategories = new LinkedHashMap<>();
    private final Map<String, ArrayList<PluginEvent>> events = new LinkedHashMap<>();
    private boolean loaded = false;

    public static synchronized PluginRegistry getInstance() {
        if (instance == null) {
            instance = new PluginRegistry();
        }
        return instance;
    }

    /**
     * @return the sub-category with that id, or null when no plugin declares it
     */
    public synchronized SubCategory getSubCategory(String id) {
        // Does not load the plugins itself, so it finds nothing until another call has loaded
        // them.
        return subCategories.get(id);
    }

    /**
     * @return the installed plugin with that id, or null
     */
    public synchronized PluginContext getPlugin(String id) {
        ensureLoaded();
        return plugins.get(id);
    }

    public synchronized ArrayList<PluginContext> getPlugins() {
        ensureLoaded();
        return new ArrayList<>(plugins.values());
    }

    /**
     * Re-reads every plugin folder.
     */
    public synchronized void load() {
        plugins.clear();
        subCategories.clear();
        events.clear();
        // Set before the folders are registered, so the ensureLoaded() call inside register() does
        // not call load() again.
        loaded = true;
        // listFiles gives null when the plugins folder is missing or unreadable; then no plugins
        // are loaded.
        File[] folders = new File(AppDirectories.getPluginsFolder()).listFiles(File::isDirectory);
        if (folders != null) {
            for (File folder : folders) {
                register(folder);
            }
        }
    }

    /**
     * Reads the plugin in the folder and adds its sub-categories and events (replacing an
     * earlier plugin of the same id). Errors are logged; returns null then.
     */
    public synchronized PluginContext register(File folder) {
        ensureLoaded();
        try {
            JSONObject json = new JSONObject(Files.readString(new File(folder, ENTRY_FILE).toPath(), StandardCharsets.UTF_8));
            // The id is required, and getString throws without it, so the plugin is skipped. The
            // name falls back to the id.
            PluginContext plugin = new PluginContext(json.getString("id"), json.optString("name", json.getString("id")), folder);
            ArrayList<PluginEvent> list = new ArrayList<>();
            JSONArray cats = json.optJSONArray("subCategories");
            for (int i = 0; cats != null && i < cats.length(); i++) {
                SubCategory sc = SubCategory.fromJson(cats.getJSONObject(i));
                // The map is shared by all plugins, so a sub-category id declared twice keeps the
                // one read last.
                subCategories.put(sc.getId(), sc);
                plugin.addCategory(sc);
            }
            JSONArray evs = json.optJSONArray("events");
            for (int i = 0; evs != null && i < evs.length(); i++) {
                // A null from parse drops that one event; the other events of the plugin still
                // load.
                PluginEvent e = PluginEvent.parse(evs.getJSONObject(i), plugin, this);
                if (e != null) {
                    list.add(e);
                }
            }
            JSONArray states = json.optJSONArray("states");
            for (int i = 0; states != null && i < states.length(); i++) {
                JSONObject state = states.getJSONObject(i);
                JSONArray choices = state.optJSONArray("choices");
                // States go to StatesManager as soon as they are read. Choices become strings, so
                // [1, true] gives ["1", "true"]; missing choices pass null.
                StatesManager.get().register(state.getString("id"), state.optString("default", null),
                        choices == null ? null : new ArrayList<>(choices.toList().stream().map(String::valueOf).toList()));
            }
            // Replaces a plugin and its event list with the same id; the LinkedHashMap keeps that
            // id at its first position.
            plugins.put(plugin.getId(), plugin);
            events.put(plugin.getId(), list);
            return plugin;
        } catch (Exception e) {
            // Any failure, such as a missing file, bad JSON or no id, is logged and gives null;
            // importPlugin turns that null into an IOException.
            Logger.getInstance().error("Plugin System", "Cannot load the plugin in " + folder + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * @return one catalog entry per plugin event; its args are the presets the flow editor gives
     *         a new PluginEvent
     */
    public synchronized ArrayList<ViewAction> getEventEntries() {
        ensureLoaded();
        ArrayList<ViewAction> out = new ArrayList<>();
        // Ids count up from 3000 in plugin order, then event order. Two plugins with 2 and 3
        // events get 3000 to 3004, so ids shift when plugins change.
        int id = 3000;
        for (PluginEvent e : events.values().stream().flatMap(ArrayList::stream).toList()) {
            // The choices are copied, so the entry does not share the event's list.
            Object[] args = {e.getEventId(), e.getName(), e.getType(), e.getFormat(), e.getValueType(),
                    new ArrayList<>(e.getChoices()), e.getValueStateId(), e.getLocalStates(), e.getCompareType()};
            out.add(new ViewAction(id++, e.getName(), PluginEvent.class, args));
        }
        return out;
    }

    private void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }
}
