package app.core.layout;

import java.util.ArrayList;

/**
 * The layout of one row of an action list: its nesting depth, the markers of the open levels
 * (0 normal, 6 group, 4 choice), whether it is a plain action inside a block ("connected") and an
 * extra pixel offset.
 */
public class ActionLayout {

    private int depth = 0;
    /**
     * One marker per open level: 0 normal, 6 group, 4 choice.
     */
    private ArrayList<Integer> indents = new ArrayList<>();
    private boolean connected = false;
    /**
     * Extra pixel offset for the row, 0 unless set.
     */
    private int offset = 0;

    public ActionLayout() {
    }

    public int getDepth() {
        return depth;
    }

    /**
     * @param depth the nesting depth; -1 for an else without an opening if
     */
    public void setDepth(int depth) {
        // Not checked: -1 is kept as given for an else without an opening if.
        this.depth = depth;
    }

    public ArrayList<Integer> getIndents() {
        // Returns the live list; changing it changes this layout.
        return indents;
    }

    /**
     * Keeps a copy: the caller goes on changing its list for the following rows.
     */
    public void setIndents(ArrayList<Integer> indents) {
        this.indents = new ArrayList<>(indents);
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
