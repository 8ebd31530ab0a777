package unnamed;

/**
 * The page map (viewport) that an OPF spine names for its items, compared by its id.
 */
public final class LayoutOptions {
    public final String id;

    public LayoutOptions(String id) {
        this.id = id;
    }

    public static LayoutOptions parse(String id) {
        return new LayoutOptions(id.trim());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LayoutOptions && id.equals(((LayoutOptions) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
