package app.core.model;

/**
 * Column (x) and row (y) of a button on a page; (-1, -1) means no position.
 */
public class GridPosition {

    /**
     * Public and mutable: changing a position used as a map key loses its entry.
     */
    public int x;
    public int y;

    public GridPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GridPosition && ((GridPosition) o).x == x && ((GridPosition) o).y == y;
    }

    @Override
    public int hashCode() {
        // For example (2, 3) hashes to 2 * 31 + 3 = 65.
        return x * 31 + y;
    }

    @Override
    public String toString() {
        return x + "," + y;
    }
}
