package app.core.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page of buttons: id, name, grid size (columns x rows) and the buttons by position. It is
 * saved as one JSON file in the pages folder.
 */
public class Page {

    private final String id;
    private String name;
    private int columns;
    private int rows;
    private int order;
    /**
     * Insertion order is kept, so toJson writes buttons in the order they were put; keys compare
     * by x and y.
     */
    private final Map<GridPosition, Profile> buttons = new LinkedHashMap<>();

    public Page(String id, String name, int columns, int rows) {
        this.id = id;
        this.name = name;
        this.columns = columns;
        this.rows = rows;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public void setSize(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /** @return the button at x, y, or null for an empty cell */
    public synchronized Profile getButton(int x, int y) {
        // A fresh GridPosition finds the entry because equals and hashCode use only x and y.
        return buttons.get(new GridPosition(x, y));
    }

    /** Puts a button at x, y; null or an empty button clears the cell. */
    /** Same as {@link #getButton(int, int)}. */
    public Profile getProfile(int x, int y) {
        return getButton(x, y);
    }

    public synchronized void setButton(int x, int y, Profile button) {
        // Empty buttons are never stored, so a saved page holds only cells with content.
        if (button == null || button.isEmpty()) {
            buttons.remove(new GridPosition(x, y));
        } else {
            buttons.put(new GridPosition(x, y), button);
        }
    }

    public synchronized Map<GridPosition, Profile> getButtons() {
        // A copy of the map for iteration; the Profile objects inside are shared.
        return new LinkedHashMap<>(buttons);
    }

    public synchronized JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("name", name);
        o.put("columns", columns);
        o.put("rows", rows);
        o.put("order", order);
        JSONArray arr = new JSONArray();
        for (Map.Entry<GridPosition, Profile> e : buttons.entrySet()) {
            JSONObject b = new JSONObject();
            b.put("x", e.getKey().x);
            b.put("y", e.getKey().y);
            b.put("button", e.getValue().toJson());
            arr.put(b);
        }
        o.put("buttons", arr);
        return o;
    }

    /**
     * Reads a page file's JSON; a button that cannot be read fails the whole page.
     */
    public static Page fromJson(JSONObject o) throws Exception {
        // The id is required (getString throws); a missing name becomes "", size 4 x 2 and order
        // 0.
        Page p = new Page(o.getString("id"), o.optString("name", ""), o.optInt("columns", 4), o.optInt("rows", 2));
        p.order = o.optInt("order", 0);
        JSONArray arr = o.optJSONArray("buttons");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject b = arr.getJSONObject(i);
                // Put directly: no empty check as in setButton and no check against the grid size;
                // a repeated x, y keeps the later button.
                p.buttons.put(new GridPosition(b.getInt("x"), b.getInt("y")), Profile.fromJson(b.getJSONObject("button")));
            }
        }
        return p;
    }
}
