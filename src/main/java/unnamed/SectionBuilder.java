/*
 * Accumulates heading text in pieces, entries and type names, then build turns them into a
 * NavList; reset clears all three so one builder can serve the next list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects a navigation list while it is read: its heading text, its entries and its types.
 */
public class SectionBuilder {
    private final StringBuilder text = new StringBuilder();
    private final List<Item> items = new ArrayList<>();
    private String[] types = new String[0];

    public void reset() {
        text.setLength(0);
        items.clear();
        types = new String[0];
    }

    public void append(String chars) {
        text.append(chars);
    }

    public void appendChars(char[] chars, int start, int length) {
        text.append(chars, start, length);
    }

    public void addItem(Item item) {
        items.add(item);
    }

    public void setTypes(String[] types) {
        this.types = types != null ? types : new String[0];
    }

    public NavList build() {
        // Whitespace around the collected text is trimmed, and the items are copied into a new
        // array.
        return new NavList(types, text.toString().trim(), items.toArray(new Item[0]));
    }
}
