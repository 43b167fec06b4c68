package app.actions.mouse.events;

/**
 * Bus request to press or release a mouse button (one digit, e.g. 0 left, 1 right, 2 middle) at
 * screen position x, y.
 */
public class MouseClickEvent {
    private final int x;
    private final int y;
    private final int button;
    private final boolean down;

    /**
     * Position and button are stored unchecked. down is true for a press and false for a release.
     */
    public MouseClickEvent(int x, int y, int button, boolean down) {
        this.x = x;
        this.y = y;
        this.button = button;
        this.down = down;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getButton() {
        return button;
    }

    public boolean isDown() {
        return down;
    }
}
