package app.tutorial.guide;

import javafx.geometry.Point2D;

/**
 * One bubble of the tutorial: title, body, where it stands (-1, -1 = centred), the side its
 * arrow points to (0 none, 1 up, 2 down, 3 left, 4 right) and the id of the window area it
 * explains.
 */
public class TutorialStep {

    private String title = "";
    private String body = "";
    /**
     * The default (-1, -1) makes a new step centred.
     */
    private Point2D position = new Point2D(-1, -1);
    private int arrowDirection = 0;
    private int targetArea = 0;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Point2D getPosition() {
        return position;
    }

    public void setPosition(Point2D position) {
        this.position = position;
    }

    public int getArrowDirection() {
        return arrowDirection;
    }

    public void setArrowDirection(int arrowDirection) {
        this.arrowDirection = arrowDirection;
    }

    public int getTargetArea() {
        return targetArea;
    }

    public void setTargetArea(int targetArea) {
        this.targetArea = targetArea;
    }

    /**
     * True when the bubble is centred rather than placed at a position.
     */
    public boolean isCentered() {
        // Both coordinates must be negative, so (-1, 50) is a placed position. A null position
        // also counts as centred, so createBubble never reads it.
        return position == null || (position.getX() < 0 && position.getY() < 0);
    }
}
