package app.pro.license.items;

/**
 * One icon of the premade-controls set: the control it belongs to and its image file name.
 */
public class PremadeIcon {

    /**
     * Immutable pair; nothing here checks that the control or the image file exists.
     */
    private final int controlId;
    private final String imageName;

    public PremadeIcon(int controlId, String imageName) {
        this.controlId = controlId;
        this.imageName = imageName;
    }

    public int getControlId() {
        return controlId;
    }

    public String getImageName() {
        return imageName;
    }
}
