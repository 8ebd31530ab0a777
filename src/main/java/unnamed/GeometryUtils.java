/*
 * Static rectangle tests: half-open point containment, and a check that a box of positive size
 * starts before a page's width and height.
 */
package unnamed;

public abstract class GeometryUtils
{
    public static boolean isInside(int left, int top, int right, int bottom, int x, int y)
    {
        return (left < right) && (top < bottom) && (x >= left) && (x < right) && (y >= top) && (y < bottom);
    }

    public static boolean intersects(PageSize parent, float x, float y, float width, float height)
    {
        return (0 < width) && (x < parent.width) && (0 < height) && (y < parent.height);
    }
}
