package unnamed;

/**
 * A blank page inserted into a book: its key, and the index of the page it follows. A negative
 * index puts it before the first page, Integer.MAX_VALUE after the last.
 */
public class BlankPage {
    public final String key;
    public final int index;

    public BlankPage(String key, int index) {
        this.key = key;
        this.index = index;
    }

    public boolean isLeading() {
        return index < 0;
    }

    public boolean isTrailing() {
        return index == Integer.MAX_VALUE;
    }
}
