package unnamed;

import android.net.Uri;
import android.os.SystemClock;

import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.k;

import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.ibis.plugin.PluginUtil;

import java.io.IOException;

/** Loads data corresponding to a media chunk, which has a container-based structure. */
public class ChunkedMediaLoader extends TrackChunk {

    public final Uri[] uris;
    public final DataSpec[] dataSpecs;

    public final SampleSourceBridge extractor;
    public final int trackType;
    public final int chunkIndex;
    public final long timeOffsetUs;

    public final Plugin plugin;

    public final int pluginFlags;

    public long bytesLoaded;

    /**
     * Volatile so that a cancelLoad from another thread is seen by the read loop in load.
     */
    public volatile boolean canceled;
    public boolean loadCompleted;

    /**
     * Counts load calls, including failed ones, and picks the URI slot in resolveDataSpec.
     */
    public int attemptIndex = 0;

    public volatile long loadDurationMs;

    public ChunkedMediaLoader(com.google.android.exoplayer2.upstream.i_2 dataSource, DataSpec dataSpec,
                              com.google.android.exoplayer2.t trackFormat, int trackSelectionReason, Object trackSelectionData,
                              long startTimeUs, long endTimeUs, long clipStartTimeUs, long clipEndTimeUs,
                              long baseTime, int chunkIndex, long timeOffsetUs, SampleSourceBridge extractor, Plugin plugin, int pluginFlags,
                              int trackType) {
        super(dataSource, dataSpec, trackFormat, trackSelectionReason, trackSelectionData,
                startTimeUs, endTimeUs, clipStartTimeUs, clipEndTimeUs, baseTime);
        this.chunkIndex = chunkIndex;
        this.timeOffsetUs = timeOffsetUs;
        this.extractor = extractor;
        // Only one URI here, so every attempt uses slot 0 of dataSpecs.
        this.uris = new Uri[] { dataSpec.a };
        this.dataSpecs = new DataSpec[1];
        this.plugin = plugin;
        this.pluginFlags = pluginFlags;
        this.trackType = trackType;
    }

    /**
     * @param uris The alternative URIs tried in turn on successive loads.
     */
    public ChunkedMediaLoader(com.google.android.exoplayer2.upstream.i_2 dataSource, DataSpec dataSpec,
                              Uri[] uris, com.google.android.exoplayer2.t trackFormat, int trackSelectionReason, Object trackSelectionData,
                              long startTimeUs, long endTimeUs, long clipStartTimeUs, long clipEndTimeUs,
                              long baseTime, int chunkIndex, long timeOffsetUs, SampleSourceBridge extractor, Plugin plugin, int pluginFlags,
                              int trackType) {
        super(dataSource, dataSpec, trackFormat, trackSelectionReason, trackSelectionData,
                startTimeUs, endTimeUs, clipStartTimeUs, clipEndTimeUs, baseTime);
        this.chunkIndex = chunkIndex;
        this.timeOffsetUs = timeOffsetUs;
        this.uris = uris;
        // One cached request per URI, or a single slot when uris is null or empty.
        this.dataSpecs = new DataSpec[(uris != null && uris.length > 0) ? uris.length : 1];
        this.extractor = extractor;
        this.plugin = plugin;
        this.pluginFlags = pluginFlags;
        this.trackType = trackType;
    }

    @Override
    public final void cancelLoad() {
        canceled = true;
    }

    @Override
    public long getEndTimeUs() {
        return baseIndex + chunkIndex;
    }

    @Override
    public boolean isLoadCompleted() {
        return loadCompleted;
    }

    public int getTrackType() {
        return trackType;
    }

    /**
     * Picks the URI for the current attempt, prepares its request through the plugin once and
     * reuses the prepared request on later attempts.
     */
    private DataSpec resolveDataSpec(DataSpec dataSpec) {
        // Slots rotate with attempts: with 3 URIs, attempt 4 uses index 1. A filled slot is not
        // prepared again; the given dataSpec is reused with the slot's a and k values.
        int index = 0;
        if (uris != null && uris.length > 0)
            index = attemptIndex % uris.length;
        if (dataSpecs[index] != null)
            return dataSpec.a().a(dataSpecs[index].a).b(dataSpecs[index].k).a();
        // The first attempt, or having at most one URI, sends dataSpec unchanged. Later attempts
        // swap in uris[index].
        dataSpecs[index] = PluginUtil.prepareRequestOrSelf(attemptIndex == 0 || uris == null || uris.length <= 1
                ? dataSpec : dataSpec.a().a(uris[index]).b(this.dataSpec.k).a(), plugin, pluginFlags);
        return dataSpecs[index];
    }

    @Override
    public final void load() throws IOException {
        // bytesLoaded stays 0 until data is read, so the output and extractor are set up only on
        // the first call, or again if earlier calls read nothing.
        if (bytesLoaded == 0) {
            // Apply the time offset to the output before the first load.
            ChunkHolder holder = getOutput();
            holder.setTimeOffsetUs(timeOffsetUs);
            // Configure the extractor that will write the sample data into the queues.
            long extractorStartTimeUs =
                    this.startTimeUs != -9223372036854775807L
                            ? (this.startTimeUs - timeOffsetUs) : -9223372036854775807L;
            // The sentinel passes through unshifted. Other bounds move by the offset; for example,
            // start 10,000,000 with offset 2,000,000 gives 8,000,000.
            long extractorEndTimeUs =
                    this.endTimeUs != -9223372036854775807L
                            ? (this.endTimeUs - timeOffsetUs) : -9223372036854775807L;
            extractor.updatePosition(wrapOutput(holder), extractorStartTimeUs, extractorEndTimeUs);
        }

        DataSpec loadDataSpec = this.dataSpec.a(bytesLoaded);

        try {
            loadDataSpec = resolveDataSpec(loadDataSpec);
            long open_start = SystemClock.elapsedRealtime();
            SampleInput dataReader = new StreamInput(this.dataSource,
                    loadDataSpec.g, this.dataSource.a(loadDataSpec));
            setResponseInfo(this.dataSource.d(), this.dataSource.j());

            // Load and decode the sample data.
            try {
                // Reads until the load is canceled or maybeReadSample returns false.
                while (!canceled && extractor.maybeReadSample(dataReader, this.positionHolder)) {}
            } finally {
                // Set in finally, so a failed or canceled read still records its progress for the
                // next call. The count is relative to this.dataSpec.g.
                bytesLoaded = dataReader.getPosition() - this.dataSpec.g;
                // Adding 1 keeps the recorded duration at least 1 ms.
                loadDurationMs = SystemClock.elapsedRealtime() - open_start + 1;
            }
        } finally {
            k.a(this.dataSource);
            PluginUtil.sendRequestWithFallback(loadDataSpec, plugin, pluginFlags, getUri(), getResponseHeaders(), getBytesRead());
            // Advances even when the load fails, so a retry moves on to the next URI.
            attemptIndex++;
        }

        // Left unchanged if reading throws.
        loadCompleted = !canceled;
    }

    /**
     * Returns the output to be passed to the extractor.
     * <p>
     * The default implementation returns {@code output} unchanged.
     *
     * @param output The chunk's output.
     * @return The output to be passed to the extractor.
     */
    public SampleSourceBridge.TrackOutputProvider wrapOutput(ChunkHolder output) {
        return output;
    }

    /**
     * Returns the track id reported by a {@link FragmentedMp4Extractor}, or -1 for any other
     * extractor.
     */
    public int getTrackId() {
        if (extractor instanceof FragmentedMp4Extractor) {
            return ((FragmentedMp4Extractor) extractor).b();
        }
        return -1;
    }

    /**
     * Returns the encryption key id reported by a {@link FragmentedMp4Extractor}, or {@code null}
     * for any other extractor.
     */
    public String getEncryptionKeyId() {
        if (extractor instanceof FragmentedMp4Extractor) {
            return ((FragmentedMp4Extractor) extractor).c();
        }
        return null;
    }

    /**
     * Returns the sample description index reported by a {@link FragmentedMp4Extractor}, or -1 for
     * any other extractor.
     */
    public int getSampleDescriptionIndex() {
        if (extractor instanceof FragmentedMp4Extractor) {
            return ((FragmentedMp4Extractor) extractor).d();
        }
        return -1;
    }
}
