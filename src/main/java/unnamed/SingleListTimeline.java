/*
 * Presents one list as the whole index: one segment starting at time 0, the same list returned for
 * every seek time, and -1 for every chunk-index lookup.
 */
package unnamed;

import java.util.List;

/** A {@link SegmentIndex} that wraps a single list. */
public final class SingleListTimeline implements SegmentIndex {

    public final List items;

    public SingleListTimeline(List items) {
        this.items = items;
    }

    @Override
    public int getChunkIndex(long timeUs) {
        return -1;
    }

    @Override
    public int getSegmentCount() {
        return 1;
    }

    @Override
    public List getSeekSegments(long timeUs) {
        return items;
    }

    @Override
    public long getTimeUs(int segmentIndex) {
        return 0;
    }

}
