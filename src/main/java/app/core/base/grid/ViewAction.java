package app.core.base.grid;

import java.util.ArrayList;
import java.util.Objects;

import javafx.util.Pair;

/**
 * One entry of the action catalog: an id, the name shown in grids and combo boxes, the block class
 * it creates and that block's preset arguments.
 */
public class ViewAction {

    private final int id;
    private final String name;
    private final Class<?> actionClass;
    /**
     * Stored and returned as is, so changing the array changes the entry.
     */
    private final Object[] args;
    /**
     * Live and mutable; extras take no part in equality.
     */
    private final ArrayList<Pair<String, Object>> extras = new ArrayList<>();

    public ViewAction(int id, String name, Class<?> actionClass, Object[] args) {
        this.id = id;
        this.name = name;
        this.actionClass = actionClass;
        this.args = args;
    }

    public int getId() {
        return id;
    }

    public Class<?> getActionClass() {
        return actionClass;
    }

    public Object[] getArgs() {
        return args;
    }

    public ArrayList<Pair<String, Object>> getExtras() {
        return extras;
    }

    /** Entries of two catalog look-ups are equal when id and name match. */
    @Override
    public boolean equals(Object o) {
        // The class and arguments take no part in equality. hashCode uses the same two fields, so
        // entries work as map and set keys.
        return o instanceof ViewAction && ((ViewAction) o).id == id && Objects.equals(((ViewAction) o).name, name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return name;
    }
}
