/*
 * Adaptive track selection that lets an external plugin choose the track and falls back to a
 * standard selection when the plugin declines or fails. The factory pairs each multi-track
 * definition with a fallback built by fallbackFactory, while single-track definitions get a fixed
 * selection. On each updateSelectedTrack the tracks' bitrates go to the plugin in reversed order,
 * together with a bandwidth estimate, the buffered duration and, when available, download samples;
 * the plugin's answer is mapped back through toInternalIndex. evaluateQueueSize and selectFormat
 * work from the current selectedIndex and the configured minimum duration.
 */
package unnamed;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.chunk.Chunk;
import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.source.chunk.MediaChunkIterator;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.BaseTrackSelection;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.MimeTypes;

import ini.dcm.mediaplayer.ibis.MediaLog;
import ini.dcm.mediaplayer.ibis.PausableDownload;
import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.ibis.plugin.PluginUtil;

import java.util.ArrayList;
import java.util.List;

public class PluginTrackSelection extends BaseTrackSelection {

    /**
     * Builds one selection per definition index; minDurationMs defaults to 10000 and
     * fallbackFactory to an AdaptiveTrackSelection factory, which setFallbackFactory replaces
     * before selections are created.
     */
    public static final class Factory implements ExoTrackSelection.Factory {
        public final Plugin plugin;
        public final BandwidthMeter bandwidthMeter;
        public final Clock clock;
        public ExoTrackSelection.Factory fallbackFactory;
        public int minDurationMs;

        public Factory(BandwidthMeter bandwidthMeter, Plugin plugin) {
            this(bandwidthMeter, Clock.DEFAULT, plugin);
        }

        public Factory(
                BandwidthMeter bandwidthMeter,
                Clock clock,
                Plugin plugin) {
            minDurationMs = 10000;
            this.bandwidthMeter = bandwidthMeter;
            this.clock = clock;
            this.plugin = plugin;
            fallbackFactory = new AdaptiveTrackSelection.Factory();
        }

        public PluginTrackSelection.Factory setFallbackFactory(ExoTrackSelection.Factory fallbackFactory) {
            this.fallbackFactory = fallbackFactory;
            return this;
        }

        @Override
        public ExoTrackSelection[] createTrackSelections(ExoTrackSelection.Definition[] definitions, BandwidthMeter bandwidthMeter, MediaSource.MediaPeriodId mediaPeriodId, Timeline timeline) {
            // Fallbacks are created for all definitions up front using the meter given at
            // construction, not the bandwidthMeter argument; each multi-track selection takes the
            // fallback at its own index.
            ExoTrackSelection[] fallbacks =
                    fallbackFactory.createTrackSelections(definitions, this.bandwidthMeter, mediaPeriodId, timeline);

            ExoTrackSelection[] selections = new ExoTrackSelection[definitions.length];

            for (int i = 0; i < definitions.length; i++) {
                ExoTrackSelection.Definition definition = definitions[i];
                // Null definitions and definitions with no tracks leave their slot null.
                if (definition != null && definition.tracks.length == 1) {
                    selections[i] = new FixedTrackSelection(definition.group, definition.tracks[0], definition.type);
                }
            }

            List<PluginTrackSelection> pl = new ArrayList<>();

            for (int i = 0; i < definitions.length; i++) {
                ExoTrackSelection.Definition definition = definitions[i];
                // The group's computed type is passed as both trackType and contentType.
                if (definition != null && definition.tracks.length > 1) {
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
    public final BandwidthMeter bandwidthMeter;
    public final Clock clock;
    public float playbackSpeed;
    public final long minDurationUs;
    public final Plugin plugin;
    public final ExoTrackSelection fallbackSelection;
    public int selectedIndex;
    public int reason;

    /**
     * @param minDuration       minimum duration to select higher level representation
     */
    public PluginTrackSelection(TrackGroup group, int[] tracks, BandwidthMeter bandwidthMeter, Clock clock, Plugin plugin, ExoTrackSelection fallbackSelection, int trackType, int contentType, int minDuration) {
        // super runs first so length and getFormat are ready for findInitialIndex below.
        super(group, tracks);
        this.bandwidthMeter = bandwidthMeter;
        this.plugin = plugin;
        this.clock = clock;
        playbackSpeed = 1.0f;
        this.fallbackSelection = fallbackSelection;
        this.contentType = contentType;
        // Milliseconds to microseconds in long arithmetic, e.g. 10000 gives 10,000,000.
        this.minDurationUs = minDuration * 1000L;
        this.selectedIndex = findInitialIndex();
        this.reason = C.SELECTION_REASON_INITIAL;
        this.formatName = PluginUtil.trackTypeName(trackType);
    }

    /**
     * @return the initial index to use as the selected track.
     */
    public final int findInitialIndex() {
        // Returns the first track whose bitrate is at most 800000. If none qualifies it returns the
        // last track, and 0 when there are no tracks.
        int rep = 0;
        // BaseTrackSelection orders tracks by decreasing bitrate, so the match found is the
        // highest bitrate not above 800000.
        for (int i = 0; i < length; i++) {
            rep = i;
            if (getFormat(i).bitrate <= 800000) {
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
        // E.g. with four tracks 0 maps to 3 and 3 to 0; applying it twice returns the original
        // index.
        return (length() - format - 1);
    }

    public static int getContentType(TrackGroup group) {
        return getTrackType(group);
    }

    /**
     * Looks only at the group's first format: 2 for a video MIME type, 1 for audio, and -1 for an
     * empty group, a null MIME type or anything else.
     */
    public static int getTrackType(TrackGroup group) {
        if (group.length == 0) {
            return -1;
        }
        if (group.getFormat(0).sampleMimeType == null) {
            return -1;
        }
        String mimetype = group.getFormat(0).sampleMimeType;
        if (MimeTypes.isVideo(mimetype) == true) {
            return 2;
        } else if (MimeTypes.isAudio(mimetype) == true) {
            return 1;
        }
        return -1;
    }

    @Override
    public void updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, long availableDurationUs, List<? extends MediaChunk> queue, MediaChunkIterator[] mediaChunkIterators) {
        boolean ab = false;
        //quality adaptation
        Plugin.Status status = new Plugin.Status(contentType, formatName);

        int len = length();
        // The plugin sees tracks in reversed order, so each track's bitrate is stored at its mirrored
        // slot.
        Plugin.TrackId[] trackIds = new Plugin.TrackId[len];
        for (int i = 0; i < len; i++) {
            int pluginIndex = toInternalIndex(i);
            Format trackFormat = getFormat(i);
            trackIds[pluginIndex] = new Plugin.TrackId(trackFormat.bitrate);
        }
        // The meter's estimate, cast to int, is the default when the plugin supplies none.
        int estimate = (int) bandwidthMeter.getBitrateEstimate();
        long byteCount = 0;
        plugin.getMarker();
        List<Plugin.ByteRange> byteRanges = new ArrayList<>();

        // Samples are passed only for a PausableDownload. Otherwise the plugin gets an empty
        // array and a byte count of zero.
        if (bandwidthMeter instanceof PausableDownload) {
            PausableDownload download = (PausableDownload) bandwidthMeter;
            for (PausableDownload.Sample sample : download.getSamples()) {
                byteRanges.add(new Plugin.ByteRange(sample.bytes, sample.elapsedMs));
            }
            byteCount = download.getTotalBytes();
        }
        Plugin.ByteRange[] byteRangeArray = byteRanges.toArray(new Plugin.ByteRange[byteRanges.size()]);
        try {
            // A negative plugin estimate keeps the meter's estimate.
            int pluginEstimate = plugin.readRange(byteRangeArray, byteCount);
            if (pluginEstimate >= 0) {
                estimate = pluginEstimate;
            }
            // Scales for playback speed, e.g. 2,000,000 at speed 2.0 gives 1,000,000; the compound
            // assignment truncates back to int.
            if (playbackSpeed != 1.0f) {
                estimate /= playbackSpeed;
            }
            // With ab false, the plugin receives the current selection in its own mirrored order
            // as minRep, the bandwidth estimate as maxRep, and the buffered duration in
            // milliseconds.
            int minRep = ab ? -1 : toInternalIndex(selectedIndex);
            int maxRep = ab ? -1 : estimate;
            int index = plugin.fetchData(status, trackIds, minRep, maxRep, bufferedDurationUs / 1000);
            // Accepted answers run from -1 to length - 1; -1 leads to the fallback below.
            if (index >= length() || index < -1) {
                throw new Plugin.UserException("invalid representation value " + index);
            }
            selectedIndex = index;
        } catch (Plugin.Exception ex) {
            MediaLog.error("PluginTrackSelection", "determineNextRepresentation has been failed. using fallback", ex);
            plugin.onError(ex);
            selectedIndex = -1;
        }

        // A plugin answer is mapped back to this selection's order, e.g. with four tracks answer 0
        // becomes index 3, the lowest bitrate.
        if (selectedIndex >= 0) {
            selectedIndex = toInternalIndex(selectedIndex);
            reason = C.SELECTION_REASON_ADAPTIVE;
        } else {
            // On -1 or a caught plugin exception the fallback decides, and its index and reason
            // are copied here.
            fallbackSelection.updateSelectedTrack(playbackPositionUs, bufferedDurationUs, availableDurationUs, queue, mediaChunkIterators);
            // sync selected index and reason with fall-backed selection
            selectedIndex = fallbackSelection.getSelectedIndex();
            reason = fallbackSelection.getSelectionReason();
        }
    }

    @Override
    public int evaluateQueueSize(long playbackPositionUs, List<? extends MediaChunk> queue) {
        // Returns how many queued chunks to keep: an empty queue keeps zero, and when buffered
        // media ends less than minDurationUs ahead of playback the whole queue is kept.
        if (queue.isEmpty()) {
            return 0;
        }

        int queueSize = queue.size();
        long bufferedDurationUs = queue.get(queueSize - 1).endTimeUs - playbackPositionUs;
        if (bufferedDurationUs < minDurationUs) {
            return queueSize;
        }
        Format selectedFormat = getFormat(selectedIndex);

        // E.g. minimum 10 s, selected 1 Mbps, chunks at 500 kbps starting 8 s and 12 s ahead: the
        // first is kept because it starts too soon, and 1 is returned.
        for (int i = 0; i < queueSize; i++) {
            Chunk chunk = queue.get(i);
            Format format = chunk.trackFormat;
            long durationBeforeThisChunkUs = chunk.startTimeUs - playbackPositionUs;
            // Keeps chunks up to the first one that starts at least minDurationUs ahead and has a
            // lower bitrate than the selected format.
            if (durationBeforeThisChunkUs >= minDurationUs
                    && format.bitrate < selectedFormat.bitrate) {
                return i;
            }
        }
        return queueSize;
    }

    /**
     * An exact Format match selects that track with the given reason; otherwise a bitrate-based
     * pick runs over tracks not excluded at the clock's current time.
     */
    public void selectFormat(Format format, int selectionReason) {
        for (int i = 0; i < length; i++) {
            if (getFormat(i).equals(format)) {
                selectedIndex = i;
                reason = selectionReason;
                return;
            }
        }

        // A format with bitrate of -1 leaves both the selection and the reason unchanged.
        if (format.bitrate == Format.NO_VALUE) {
            return;
        }

        reason = selectionReason;

        long nowMs = clock.elapsedRealtime();
        int lowerQualityIndex = 0;
        // Picks the first non-blacklisted track whose bitrate does not exceed the format's. If none
        // qualifies, picks the last non-blacklisted track, or 0 when all are blacklisted.
        for (int i = 0; i < length; i++) {
            if (!isTrackExcluded(i, nowMs)) {
                if (getFormat(i).bitrate <= format.bitrate) {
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
    public void onPlaybackSpeed(float speed) {
        // The stored speed divides the bandwidth estimate in the next updateSelectedTrack.
        playbackSpeed = speed;
    }

    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }
}
