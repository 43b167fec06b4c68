package app.actions.mouse.events;

/**
 * Bus event carrying the screen resolution the services helper reported.
 */
public class ResolutionEvent {
    private final int width;
    private final int height;

    /**
     * Width and height are kept exactly as reported, with no range check.
     */
    public ResolutionEvent(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
