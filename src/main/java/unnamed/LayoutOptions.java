package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A page map (viewport) named by an OPF spine: its text, and the width and height it gives
 * ("width=600, height=800"), 0 when it gives none. Compared by its text.
 */
public final class LayoutOptions {
    private static final Pattern WIDTH = Pattern.compile("width\\s*=\\s*(\\d+)");
    private static final Pattern HEIGHT = Pattern.compile("height\\s*=\\s*(\\d+)");

    public final String id;
    private final int width;
    private final int height;

    public LayoutOptions(String id) {
        this.id = id;
        this.width = find(WIDTH, id);
        this.height = find(HEIGHT, id);
    }

    private static int find(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    public static LayoutOptions parse(String id) {
        return new LayoutOptions(id.trim());
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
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
