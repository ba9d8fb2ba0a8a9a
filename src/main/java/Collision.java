/**
 * <code>Collision</code> is a utility class with collision functions.
 *
 */
public final class Collision
{
    /**
     *
     * function that checks if two rectangles are colliding.
     */
    public static boolean intersects(Rect r1, Rect r2) {
        // Strict comparisons: rectangles that only share an edge do not collide.
        if (r1.x > r2.x - r1.width && r1.x < r2.x + r2.width
                && r1.y > r2.y - r1.height && r1.y < r2.y + r2.height) {
            return true;
        } else {
            return false;
        }
    }

}
