package unnamed;

/**
 * The state of one of the viewer's three page slots as native code last reported it.
 */
public class PageState {
    private float x;
    private float y;
    private float scale;
    private int width;
    private int height;
    private int id = -1;

    public void update(float x, float y, float scale, int width, int height, int id) {
        this.x = x;
        this.y = y;
        this.scale = scale;
        this.width = width;
        this.height = height;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public float getScale() {
        return scale;
    }

    /** A slot holds a page once native code gave it an id. */
    public boolean isLoaded() {
        return id >= 0;
    }

    /** A loaded page with a size is on screen. */
    public boolean isVisible() {
        return isLoaded() && width > 0 && height > 0;
    }

    public int getIndex() {
        return id;
    }

    /** The page's left edge in view pixels. */
    public int getBoundary() {
        return (int) x;
    }
}
