package app.bridge.handler;

/**
 * BoundsNode is a specialised {@link Point2} with added functionality for determining if provided
 * data lies within it's bounding range.
 */
public final class BoundsNode extends Point2 {

    /**
     * The maximum size area in which this node bounds.
     */
    private final float range;

    /**
     * Constructor for setting the X and Y points and bounding range of this {@link BoundsNode}.
     *
     * @param x the X axis point.
     * @param y the Y axis point.
     * @param range the maximum size area radius in which this node bounds.
     */
    BoundsNode(float x, float y, float range) {
        super(x, y);
        this.range = range;
    }

    /**
     * Creates a new {@link BoundsNode} whose points and range are the averages of this node's
     * values and the passed in values.
     *
     * @param x  the X axis offset point.
     * @param y  the Y axis offset point.
     * @param range  the maximum size range radius in which this node bounds.
     * @return a subdivided {@link BoundsNode} from the provided parameters.
     */
    BoundsNode subdivide(float x, float y, float range) {
        // The new x averages the Y values and the new y averages the X values. For example, this
        // (2,8) with (4,6) gives x=7, y=3. Ranges are averaged.
        float xAxis = (getY() + y) / 2.0f;
        float yAxis = (getX() + x) / 2.0f;
        float rangePart = (this.range + range) / 2.0f;

        return new BoundsNode(xAxis, yAxis, rangePart);
    }

    /**
     * Returns true if the passed in parameter values lie within this node.
     *
     * @param searchRadius the maximum size area radius in which this node bounds.
     * @param x the X axis point to search.
     * @param y the Y axis point to search.
     * @return true if the passed in parameter points lye within this bounds range.
     */
    boolean contains(float searchRadius, float x, float y) {
        // The test is a square, not a circle: each axis must be within searchRadius, inclusive.
        // The radius must differ from range by at most max(1, range). For example, range 5 accepts
        // radii up to 10, and range 0.5 accepts up to 1.5.
        return Math.abs(x - getX()) <= searchRadius && Math.abs(y - getY()) <= searchRadius
                && (Math.abs(searchRadius - this.range) <= 1 || Math.abs(searchRadius - this.range) <= this.range);
    }
}
