package app.plugins.event;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A loaded plugin: its id, name, folder and the display names of its sub-categories.
 */
public class PluginContext {

    private final String id;
    private final String name;
    private final File folder;
    /**
     * Keeps insertion order; a second category with the same id replaces the earlier display name.
     */
    private final Map<String, String> categoryNames = new LinkedHashMap<>();

    public PluginContext(String id, String name, File folder) {
        this.id = id;
        this.name = name;
        this.folder = folder;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public File getFolder() {
        return folder;
    }

    /**
     * Package-private, so only classes of this package add category names.
     */
    void addCategory(SubCategory category) {
        categoryNames.put(category.getId(), category.getName());
    }

    /**
     * @return the display name of the plugin's sub-category, or the id itself when unknown
     */
    public String getCategoryName(String subCategoryId) {
        return categoryNames.getOrDefault(subCategoryId, subCategoryId);
    }
}
