/*
 * Holds a fixed, ordered list of seven string keys, reached through a singleton.
 */
package unnamed;

import java.util.List;
import kotlin.collections.CollectionsKt;

public final class TitleKeys {
    public static final TitleKeys INSTANCE = new TitleKeys();
    public static final List TITLE_KEYS;

    static {
        TITLE_KEYS = CollectionsKt.listOf(new String[]{"book_contents", "title_setting", "book_library_update_date", "title_sale", "title_reservable", "title_new_book", "title_continuous_book"});

    }

    /**
     * Returns the same shared list instance on every call.
     */
    public final List getTitleKeys() {
        return TITLE_KEYS;
    }
}
