package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps 1-based spine indexes to 1-based page numbers, given the page count of each spine item
 * and the advertisement pages among them; with nothing known, a spine index is its page number.
 */
public class PageNumberMapper {
    public final List<Integer> pageCounts = new ArrayList<>();
    public int advertisementPageCount;

    public int toPageNumber(int spineIndex) {
        int page = 1;
        for (int i = 0; i < spineIndex - 1; i++) {
            page += i < pageCounts.size() ? pageCounts.get(i) : 1;
        }
        return page;
    }

    public int getAdvertisementPageCount() {
        return advertisementPageCount;
    }

    public void clear() {
        pageCounts.clear();
        advertisementPageCount = 0;
    }
}
