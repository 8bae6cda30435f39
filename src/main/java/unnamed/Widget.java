/*
 * Rectangle with an active flag, used as a base for widgets such as Pager.
 */
package unnamed;

public abstract class Widget {

    public int left, top;
    public int width, height;
    public boolean active = true;

    public void setBounds(int l, int t, int w, int h) {
        this.left = l;
        this.top = t;
        this.width = w;
        this.height = h;
    }
}
