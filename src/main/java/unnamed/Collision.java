package unnamed;

/**
 * Overlap test between world objects.
 */
public final class Collision {

    /**
     * True when the boxes of the two panels' frames intersect.
     */
    public static boolean overlaps(BasePanel a, BasePanel b) {
        GameCore fa = a.frame;
        GameCore fb = b.frame;
        // The same boxes are compared whichever panel comes first.
        return ImageLoader.intersects(fa.getX(), fa.getY(), fa.getWidth(), fa.getHeight(),
                fb.getX(), fb.getY(), fb.getWidth(), fb.getHeight());
    }
}
