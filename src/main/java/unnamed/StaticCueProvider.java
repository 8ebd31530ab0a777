package unnamed;

import com.google.android.exoplayer2.util.Assertions;

import java.util.Collections;
import java.util.List;

/**
 * A single fixed list of items, which applies to every non-negative position.
 *
 */
public final class StaticCueProvider implements SegmentIndex {

    public final List items;

    /**
     * @param items The list returned for any non-negative position.
     */
    public StaticCueProvider(List items) {
        // The list is kept by reference, so later changes to it show in every lookup.
        this.items = items;
    }

    @Override
    public int getSegmentCount() {
        return 1;
    }

    @Override
    public long getTimeUs(int segmentIndex) {
        // Only index 0 exists, and it starts at time 0.
        Assertions.a(segmentIndex == 0);
        return 0;
    }

    @Override
    public int getChunkIndex(long timeUs) {
        // Only a negative time lies before the single entry.
        return timeUs < 0 ? 0 : -1;
    }

    @Override
    public List getSeekSegments(long positionMs) {
        // A negative position gets an empty list, never null.
        return positionMs >= 0 ? items : Collections.emptyList();
    }

}
