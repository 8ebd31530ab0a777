/*
 * Holds four immutable edge offsets.
 */
package unnamed;

public class Insets2 {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public Insets2(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
    /**
     * This form sets only right and bottom and leaves left and top at zero.
     */
    public Insets2(int right, int bottom) {
        this.left = 0;
        this.top = 0;
        this.right = right;
        this.bottom = bottom;
    }
}
