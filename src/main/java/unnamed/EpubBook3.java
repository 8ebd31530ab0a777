package unnamed;

import java.net.URI;
import java.util.List;

/**
 * A content document inside an EPUB container, named by its path.
 */
public class EpubBook3 implements Resource {
    public final Container container;
    public final String href;

    public EpubBook3(Container container, String href) {
        this.container = container;
        this.href = href;
    }

    /** A table-of-contents entry: its label, target, nesting level, types and whether it is hidden. */
    public static class NavPoint implements Item {
        public final String text;
        public final URI target;
        public final int level;
        public final List<String> types;
        public final boolean hidden;

        public NavPoint(String text, URI target, int level, List<String> types, boolean hidden) {
            this.text = text;
            this.target = target;
            this.level = level;
            this.types = types;
            this.hidden = hidden;
        }
    }
}
