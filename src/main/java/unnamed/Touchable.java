package unnamed;

/**
 * A pointer target; GameScreen hands a tap to the first one whose box contains the point.
 */
public interface Touchable {
    /**
     * The hit box is formed by getX, getY, getWidth and getHeight together.
     */
    public int getX();
    public int getY();
    public int getWidth();
    public int getHeight();
    public boolean isEnabled();
    public void onPressed();
    public void onReleased();
}
