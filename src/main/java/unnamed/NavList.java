package unnamed;

/**
 * A navigation list (a table of contents, a page list...): the names (types) it goes by, its
 * heading text and its entries.
 */
public class NavList {
    private final String[] names;
    private final String text;
    private final Item[] entries;

    public NavList(String[] names, String text, Item[] entries) {
        this.names = names;
        this.text = text;
        this.entries = entries;
    }

    public String[] getNames() {
        return names;
    }

    public String getText() {
        return text;
    }

    public Item[] getEntries() {
        return entries;
    }
}
