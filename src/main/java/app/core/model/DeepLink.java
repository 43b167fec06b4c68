package app.core.model;

/**
 * An in-app link posted on the event bus. Type 1001 opens a page (and the Pro prompt for it),
 * type 1002 opens a page and shows the button at a grid position.
 */
public class DeepLink {

    /**
     * Plain int types; any other value is kept as given.
     */
    public static final int TYPE_OPEN_PAGE = 1001;
    public static final int TYPE_SHOW_BUTTON = 1002;

    private final int type;
    private final String pageId;
    /**
     * Grid position of the button to show with TYPE_SHOW_BUTTON.
     */
    private final GridPosition buttonLocation;

    public DeepLink(int type, String pageId, GridPosition buttonLocation) {
        this.type = type;
        this.pageId = pageId;
        this.buttonLocation = buttonLocation;
    }

    public int getType() {
        return type;
    }

    public String getPageId() {
        return pageId;
    }

    public GridPosition getButtonLocation() {
        return buttonLocation;
    }
}
