package unnamed;

import android.net.Uri;
import android.os.SystemClock;

import com.google.android.exoplayer2.upstream.k;
import com.google.android.exoplayer2.upstream.l;

import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.ibis.plugin.PluginUtil;

import java.io.IOException;

/**
 * A chunk that loads its data through a plugin, taking the alternative URIs in turn.
 */
public final class ChunkLoader extends DataChunk {
    public final SampleSourceBridge extractor;
    public final l[] dataSpecs;
    public SampleSourceBridge.TrackOutputProvider outputCallback;
    /**
     * Set by cancelLoad from any thread. load checks it only between samples.
     */
    public volatile boolean cancelled;

    /**
     * Bytes consumed so far. A repeated load resumes from this offset.
     */
    public long bytesLoaded;
    public volatile long loadDurationMs;

    public final Plugin plugin;
    public final int pluginMode;

    /** Alternative uris, used in turn on successive loads */
    public final Uri[] uris;
    /** Count number of fetches */
    public int loadCount;

    /**
     * @param dataSource The source from which the data should be loaded.
     * @param dataSpec Defines the data to be loaded.
     * @param uris alternative uris to load from, or null
     * @param trackFormat the format of the loaded track
     * @param trackSelectionReason the reason the track was selected
     * @param trackSelectionData data of the track selection, may be null
     * @param extractor The wrapped extractor to which loading will be delegated.
     * @param plugin the plugin to execute requests via
     * @param pluginMode the mode handed to the plugin
     */
    public ChunkLoader(com.google.android.exoplayer2.upstream.i_2 dataSource,
    						l dataSpec,
                                        Uri[] uris,
                                        com.google.android.exoplayer2.t trackFormat,
                                        int trackSelectionReason,
                                        Object trackSelectionData,
                                        SampleSourceBridge extractor,
                                        Plugin plugin, int pluginMode) {
        // start and end times are unset
        super(
                dataSource, dataSpec, 2, trackFormat, trackSelectionReason, trackSelectionData, -9223372036854775807L, -9223372036854775807L);
        this.extractor = extractor;
        
        this.plugin = plugin;
        this.pluginMode = pluginMode;
        this.uris = uris;
        // One cached data spec per alternative uri, or a single slot when there are none.
        if (uris != null
                && uris.length > 0) {
  			dataSpecs = new l[uris.length];
  		} else {
  			dataSpecs = new l[1];
  		}
        this.loadCount = 0;
    }

    /**
     * Picks the uri slot as loadCount modulo the uri count: with 3 uris, the fifth load (loadCount
     * 4) uses slot 1. Plugin preparation runs once per slot, and later loads reuse the cached
     * spec.
     */
    public final l resolveDataSpec(l initialDataSpec) {
        int prefetchCount = 0;
        if (uris != null && uris.length > 0) {
			prefetchCount = loadCount % uris.length;
		} else {
			prefetchCount = 0;
		}

        // Reuse the data spec already prepared for this uri.
        if (dataSpecs[prefetchCount] != null) {
        	return initialDataSpec.a()
                    .a(dataSpecs[prefetchCount].a)
                    .b(dataSpecs[prefetchCount].k)
                    .a();
        }

        // After the first load, switch to the alternative uri.
        l dataSpec = initialDataSpec;
        // The first load, and any load with fewer than two uris, keeps the spec as given.
        if (loadCount != 0 && uris != null && uris.length > 1) {
			dataSpec = initialDataSpec.a().a(uris[prefetchCount]).b(this.dataSpec.k).a();
		}

        dataSpec = PluginUtil.prepareRequestOrSelf(dataSpec, plugin, pluginMode);

        // Remember the prepared data spec for this uri.
        dataSpecs[prefetchCount] = dataSpec;
        return dataSpec;
    }

    @Override
    public void cancelLoad() {
        cancelled = true;
    }

    public void setOutputCallback(SampleSourceBridge.TrackOutputProvider callback) {
        this.outputCallback = callback;
    }

    @Override
    public void load() throws IOException {
        // Only the first attempt resets the extractor position. A retry continues after the bytes
        // already read.
        if (bytesLoaded == 0) {
            extractor.updatePosition(outputCallback, -9223372036854775807L, -9223372036854775807L);
        }

        // Data spec for the part that is not loaded yet
        l dataSpec = this.dataSpec.a(bytesLoaded);
        try {
            dataSpec = resolveDataSpec(dataSpec);

            long elapsedRealtime = SystemClock.elapsedRealtime();

            StreamInput sampleStream = new DefaultStreamInput(dataSource,
                    dataSpec.g,
                    dataSource.a(dataSpec));

            onDataSourceOpened(dataSource.d(), dataSource.j());

            try {
                boolean loadSucceeded = true;
                // Stops when the extractor reports no more data or the load is cancelled.
                while (loadSucceeded && !cancelled) {
                    loadSucceeded = extractor.maybeReadSample(sampleStream, null);
                }
            } finally {
                // Update the offset whether or not loading succeeded
                bytesLoaded = sampleStream.getPosition() - this.dataSpec.g;
                // Make sure the duration is at least 1 ms.
                loadDurationMs = SystemClock.elapsedRealtime() - elapsedRealtime + 1;
            }
        } finally {
            // Runs even when opening or reading throws. The source is closed, the plugin hears of
            // every attempt, and loadCount advances, so the next attempt uses the next uri. If
            // resolveDataSpec threw, the unresolved spec is reported.
            k.a(dataSource);

            // Report the load to the plugin and move on to the next uri
            PluginUtil.sendRequestWithFallback(dataSpec, plugin, pluginMode, getBytesRead(), getUri(), getResponseHeaders());
            loadCount++;
        }
    }
}
