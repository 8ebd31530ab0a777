/*
 * Exposes subtitle cues as seekable segments: cues and timesUs are parallel arrays, where entry i
 * pairs a start time with its cue. Position lookups search timesUs and map the found index to a
 * cue or chunk, and segment count and times come straight from timesUs.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

public final class SubtitleSegmentIndex implements SegmentIndex {
    /**
     * Cue.EMPTY entries mark times with no text; getSeekSegments returns nothing for them.
     */
    public final Cue[] cues;
    public final long[] timesUs;

    public SubtitleSegmentIndex(Cue[] cues, long[] timesUs) {
        this.cues = cues;
        this.timesUs = timesUs;
    }

    @Override
    public int getChunkIndex(long positionUs) {
        int index = Util.a(timesUs, positionUs, false, false);
        // An index equal to timesUs.length means no entry fits, and it is reported as -1.
        return index < timesUs.length ? index : -1;
    }

    @Override
    public List getSeekSegments(long positionUs) {
        int index = Util.b(timesUs, positionUs, true, false);
        List segments;
        // With an index of -1 or an EMPTY cue, the result is an empty list; otherwise it is a
        // one-element list.
        if (index != -1 && cues[index] != Cue.EMPTY) {
            segments = Collections.singletonList(cues[index]);
        } else {
            segments = Collections.emptyList();
        }
        return segments;
    }

    @Override
    public long getTimeUs(int segmentIndex) {
        // segmentIndex must lie in 0 to timesUs.length - 1.
        Assertions.a(segmentIndex >= 0);
        Assertions.a(segmentIndex < timesUs.length);
        return timesUs[segmentIndex];
    }

    @Override
    public int getSegmentCount() {
        return timesUs.length;
    }
}
