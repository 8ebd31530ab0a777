/*
 * Turns a list of maps into TitleId2 objects, keeping only entries whose title_id is a string.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class TitleMapList {
    public final List entries;

    public TitleMapList(List entries) {
        this.entries = entries;
    }

    /** Builds a title for every entry whose "title_id" is a string. */
    public final List<TitleId2> getTitles() {
        ArrayList<TitleId2> list = new ArrayList<>();
        // A null entries list yields an empty result instead of failing.
        if (entries != null) {
            for (Object entry : entries) {
                // Every element must be a Map. For example, {title_id: 42} is skipped, while
                // {title_id: "a1"} adds one TitleId2.
                Map title = (Map) entry;
                Object value = title.get("title_id");
                String titleId = value instanceof String ? (String) value : null;
                if (titleId != null) {
                    list.add(new TitleId2(titleId));
                }
            }
        }
        return list;
    }
}
