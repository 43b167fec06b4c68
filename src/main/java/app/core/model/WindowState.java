package app.core.model;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;

/**
 * Geometry of the main window (x, y, width, height, maximized), stored in the preferences as
 * "x;y;width;height;maximized". An empty or broken text gives the default size centred on the
 * primary screen.
 */
public class WindowState {

    private double x;
    private double y;
    private double width;
    private double height;
    private boolean maximized;

    public WindowState(String serialized, double defaultWidth, double defaultHeight) {
        width = defaultWidth;
        height = defaultHeight;
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        // Starts the default geometry centred in the primary screen's visual bounds. For example,
        // a 1920 wide area and an 800 wide window give x = minX + 560. A window wider than the
        // screen starts at minX instead of a negative offset.
        x = bounds.getMinX() + Math.max(0, (bounds.getWidth() - defaultWidth) / 2);
        y = bounds.getMinY() + Math.max(0, (bounds.getHeight() - defaultHeight) / 2);
        if (serialized == null || serialized.isBlank()) {
            return;
        }
        String[] parts = serialized.split(";");
        // Anything other than exactly five fields keeps the centred defaults.
        if (parts.length != 5) {
            return;
        }
        try {
            double px = Double.parseDouble(parts[0]);
            double py = Double.parseDouble(parts[1]);
            double pw = Double.parseDouble(parts[2]);
            double ph = Double.parseDouble(parts[3]);
            // A zero or negative size rejects the whole text, so the stored position is dropped as
            // well.
            if (pw <= 0 || ph <= 0) {
                return;
            }
            // Nothing is assigned until all four numbers have parsed. A bad value in any field
            // therefore leaves every default in place.
            x = px;
            y = py;
            width = pw;
            height = ph;
            // This never throws; any text other than "true" (in any case) gives false.
            maximized = Boolean.parseBoolean(parts[4]);
        } catch (NumberFormatException e) {
            // keep the defaults
        }
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public boolean isMaximized() {
        return maximized;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public void setMaximized(boolean maximized) {
        this.maximized = maximized;
    }

    /**
     * The stored form, read back by the constructor.
     */
    @Override
    public String toString() {
        // Double's text form, such as "10.0;20.0;800.0;600.0;false", which Double.parseDouble
        // reads back.
        return x + ";" + y + ";" + width + ";" + height + ";" + maximized;
    }
}
