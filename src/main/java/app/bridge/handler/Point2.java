/*
 * Holds an immutable pair of float x and y coordinates, set once by the constructor.
 */
package app.bridge.handler;

public class Point2 {
    private final float x;
    private final float y;

    public Point2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
