package unnamed;

import com.google.android.exoplayer2.source.h0;

import ini.dcm.mediaplayer.ibis.MediaLog;
import ini.dcm.mediaplayer.ibis.SlidingBandwidthMeter;
import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.ibis.plugin.PluginUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the Plugin for a representation on each update. When the plugin fails or returns -1, it
 * delegates to a fallback selection.
 */
public class PluginTrackSelection extends BaseTrackSelection {

    /**
     * Definitions with one track get a FixedTrackSelection. Definitions with more tracks get a
     * PluginTrackSelection, paired with the fallback created at the same index.
     */
    public static final class Factory implements TrackSelection.Factory {
        public final Plugin plugin;
        public final com.google.android.exoplayer2.upstream.c bandwidthMeter;
        public final com.google.android.exoplayer2.util.g_2 clock;
        public TrackSelection.Factory fallbackFactory;
        public int minDurationMs;

        public Factory(com.google.android.exoplayer2.upstream.c bandwidthMeter, Plugin plugin) {
            this(bandwidthMeter, com.google.android.exoplayer2.util.g_2.a, plugin);
        }

        public Factory(
                com.google.android.exoplayer2.upstream.c bandwidthMeter,
                com.google.android.exoplayer2.util.g_2 clock,
                Plugin plugin) {
            // Default minimum buffered duration, 10 s, before a switch to a higher level.
            minDurationMs = 10000;
            this.bandwidthMeter = bandwidthMeter;
            this.clock = clock;
            this.plugin = plugin;
            fallbackFactory = new DefaultTrackSelection.Factory();
        }

        public PluginTrackSelection.Factory setFallbackFactory(TrackSelection.Factory fallbackFactory) {
            this.fallbackFactory = fallbackFactory;
            return this;
        }

        @Override
        public TrackSelection[] createTrackSelections(TrackSelection.Definition[] definitions, com.google.android.exoplayer2.upstream.c bandwidthMeter, com.google.android.exoplayer2.source.r.b mediaPeriodId, com.google.android.exoplayer2.u0 timeline) {
            // Fallbacks are built for every definition up front. They use the factory's meter, not
            // the bandwidthMeter argument.
            TrackSelection[] fallbacks =
                    fallbackFactory.createTrackSelections(definitions, this.bandwidthMeter, mediaPeriodId, timeline);

            TrackSelection[] selections = new TrackSelection[definitions.length];

            for (int i = 0; i < definitions.length; i++) {
                TrackSelection.Definition definition = definitions[i];
                // Null definitions leave a null entry in the result.
                if (definition != null && definition.tracks.length == 1) {
                    selections[i] = new FixedTrackSelection(definition.group, definition.tracks[0], definition.type);
                }
            }

            List<PluginTrackSelection> pl = new ArrayList<>();

            for (int i = 0; i < definitions.length; i++) {
                TrackSelection.Definition definition = definitions[i];
                if (definition != null && definition.tracks.length > 1) {
                    // Both the track type and the content type come from the group's first format.
                    PluginTrackSelection pws =
                            new PluginTrackSelection(
                                    definition.group,
                                    definition.tracks,
                                    this.bandwidthMeter,
                                    this.clock,
                                    this.plugin,
                                    fallbacks[i],
                                    getContentType(definition.group),
                                    getContentType(definition.group),
                                    minDurationMs);
                    pl.add(pws);
                    selections[i] = pws;
                }
            }
            return selections;
        }
    }

    public final int contentType;
    public final String formatName;
    public final com.google.android.exoplayer2.upstream.c bandwidthMeter;
    public final com.google.android.exoplayer2.util.g_2 clock;
    public float playbackSpeed;
    public final long minDurationUs;
    public final Plugin plugin;
    public final TrackSelection fallbackSelection;
    public int selectedIndex;
    public int reason;

    /**
     * @param minDuration       minimum duration to select higher level representation
     */
    public PluginTrackSelection(h0 group, int[] tracks, com.google.android.exoplayer2.upstream.c bandwidthMeter, com.google.android.exoplayer2.util.g_2 clock, Plugin plugin, TrackSelection fallbackSelection, int trackType, int contentType, int minDuration) {
        super(group, tracks);
        this.bandwidthMeter = bandwidthMeter;
        this.plugin = plugin;
        this.clock = clock;
        playbackSpeed = 1.0f;
        this.fallbackSelection = fallbackSelection;
        this.contentType = contentType;
        // Milliseconds to microseconds: 10000 ms becomes 10,000,000 us.
        this.minDurationUs = minDuration * 1000L;
        this.selectedIndex = findInitialIndex();
        this.reason = 1;
        this.formatName = PluginUtil.trackTypeName(trackType);
    }

    /**
     * @return the initial index to use as the selected track.
     */
    public final int findInitialIndex() {
        // Returns the first track whose h_2 is at most 800000. If none qualifies it returns the
        // last track, and 0 when there are no tracks.
        int rep = 0;
        for (int i = 0; i < length; i++) {
            rep = i;
            if (getFormat(i).h_2 <= 800000) {
                break;
            }
        }
        return rep;
    }

    /**
     * @param format
     * @return the index counted from the other end of the track list.
     */
    public final int toInternalIndex(int format) {
        // Mirrors an index: with 5 tracks, 0 maps to 4 and 4 maps to 0. Applying it twice gives
        // back the original index.
        return (length() - format - 1);
    }

    public static int getContentType(h0 group) {
        return getTrackType(group);
    }

    public static int getTrackType(h0 group) {
        if (group.a == 0) {
            return -1;
        }
        if (group.a(0).l == null) {
            return -1;
        }
        String mimetype = group.a(0).l;
        if (com.google.android.exoplayer2.util.a0.n(mimetype) == true) {
            return 2;
        } else if (com.google.android.exoplayer2.util.a0.j(mimetype) == true) {
            return 1;
        }
        return -1;
    }

    @Override
    public void updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, long availableDurationUs, List queue, MediaChunkIterator[] mediaChunkIterators, boolean ab) {
        //quality adaptation
        Plugin.Status status = new Plugin.Status(contentType, formatName);

        int len = length();
        // The plugin sees tracks in reversed order, so each track's h_2 is stored at its mirrored
        // slot.
        Plugin.TrackId[] trackIds = new Plugin.TrackId[len];
        for (int i = 0; i < len; i++) {
            int j = toInternalIndex(i);
            com.google.android.exoplayer2.t f = getFormat(i);
            trackIds[j] = new Plugin.TrackId(f.h_2);
        }
        // The meter's estimate is kept unless readRange returns a non-negative value.
        int estimate = (int) bandwidthMeter.a();
        long byteCount = 0;
        plugin.getMarker();
        List<Plugin.ByteRange> bl = new ArrayList<>();

        // Samples are passed only for a SlidingBandwidthMeter. Otherwise the plugin gets an empty
        // array and a byte count of zero.
        if (bandwidthMeter instanceof SlidingBandwidthMeter) {
            SlidingBandwidthMeter sb = (SlidingBandwidthMeter) bandwidthMeter;
            for (SlidingBandwidthMeter.Sample s : sb.getSamples()) {
                bl.add(new Plugin.ByteRange(s.bytes, s.elapsedMs));
            }
            byteCount = sb.getTotalBytes();
        }
        Plugin.ByteRange[] bs = bl.toArray(new Plugin.ByteRange[bl.size()]);
        try {
            int v = plugin.readRange(bs, byteCount);
            if (v >= 0) {
                estimate = v;
            }
            if (playbackSpeed != 1.0f) {
                // The compound division truncates back to int: 3,000,000 at speed 1.5 gives
                // 2,000,000.
                estimate /= playbackSpeed;
            }
            // When ab is set, both bounds are -1. Otherwise the lower bound is the current
            // selection in plugin order, and the upper bound is the estimate.
            int minRep = ab ? -1 : toInternalIndex(selectedIndex);
            int maxRep = ab ? -1 : estimate;
            // Buffered duration is converted from microseconds to milliseconds.
            int index = plugin.fetchData(status, trackIds, minRep, maxRep, bufferedDurationUs / 1000);
            // -1 is accepted as a request for the fallback; any other out-of-range value is raised
            // as a plugin error.
            if (index >= length() || index < -1) {
                throw new Plugin.UserException("invalid representation value " + index);
            }
            selectedIndex = index;
        } catch (Plugin.Exception ex) {
            MediaLog.e("PluginTrackSelection", "determineNextRepresentation has been failed. using fallback", ex);
            plugin.onError(ex);
            selectedIndex = -1;
        }

        if (selectedIndex >= 0) {
            // Converts the plugin's index back into this selection's order.
            selectedIndex = toInternalIndex(selectedIndex);
            reason = 3;
        } else {
            // The fallback receives exactly the arguments of this call.
            fallbackSelection.updateSelectedTrack(playbackPositionUs, bufferedDurationUs, availableDurationUs, queue, mediaChunkIterators, ab);
            // sync selected index and reason with fall-backed selection
            selectedIndex = fallbackSelection.getSelectedIndex();
            reason = fallbackSelection.getSelectionReason();
        }
    }

    @Override
    public int evaluateQueueSize(long playbackPositionUs, List queue) {
        if (queue.isEmpty()) {
            return 0;
        }

        int queueSize = queue.size();
        long bufferedDurationUs = ((MediaChunk) queue.get(queueSize - 1)).endTimeUs - playbackPositionUs;
        // While less than minDurationUs is buffered, the whole queue is kept.
        if (bufferedDurationUs < minDurationUs) {
            return queueSize;
        }
        com.google.android.exoplayer2.t selectedFormat = getFormat(selectedIndex);

        for (int i = 0; i < queueSize; i++) {
            Chunk chunk = (MediaChunk) queue.get(i);
            com.google.android.exoplayer2.t format = chunk.trackFormat;
            long durationBeforeThisChunkUs = chunk.startTimeUs - playbackPositionUs;
            // Keeps chunks up to the first one that starts at least minDurationUs ahead and has a
            // lower h_2 than the selected format.
            if (durationBeforeThisChunkUs >= minDurationUs
                    && format.h_2 < selectedFormat.h_2) {
                return i;
            }
        }
        return queueSize;
    }

    @Override
    public void selectFormat(com.google.android.exoplayer2.t format, int r) {
        // An exact format match takes its index and the given reason.
        for (int i = 0; i < length; i++) {
            if (getFormat(i).equals(format)) {
                selectedIndex = i;
                reason = r;
                return;
            }
        }

        // A format with h_2 of -1 leaves both the selection and the reason unchanged.
        if (format.h_2 == -1) {
            return;
        }

        reason = r;

        long nowMs = clock.c();
        int lowerQualityIndex = 0;
        // Picks the first non-blacklisted track whose h_2 does not exceed the format's. If none
        // qualifies, picks the last non-blacklisted track, or 0 when all are blacklisted.
        for (int i = 0; i < length; i++) {
            if (!isBlacklisted(i, nowMs)) {
                if (getFormat(i).h_2 <= format.h_2) {
                    selectedIndex = i;
                    return;
                }
                lowerQualityIndex = i;
            }
        }
        selectedIndex = lowerQualityIndex;
    }

    @Override
    public Object getSelectionData() {
        return null;
    }

    @Override
    public int getSelectionReason() {
        return reason;
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        playbackSpeed = speed;
    }

    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }
}
