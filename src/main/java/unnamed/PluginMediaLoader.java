/*
 * Loads one media chunk as a single sample. Each load() call picks a request for the current
 * attempt, opens the data source from the byte offset already loaded, and copies every byte into
 * track output 0 until end of input. It then records the bytes as one sample at the chunk start
 * time. Whether the attempt succeeds or fails, the source is closed, the duration is timed, the
 * result is reported to the plugin and loadCount advances.
 */
package unnamed;

import android.net.Uri;
import android.os.SystemClock;

import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource$HttpDataSourceException;
import com.google.android.exoplayer2.upstream.UdpDataSource;
import com.google.android.exoplayer2.upstream.k;
import com.google.android.exoplayer2.upstream.l;

import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.ibis.plugin.PluginUtil;
import ini.dcm.mediaplayer.ibis.upstream.BufferedRtpDataSource;
import ini.dcm.mediaplayer.ibis.upstream.BufferedUdpDataSource;

import java.io.EOFException;

public final class PluginMediaLoader extends TrackChunk {
	public long bytesLoaded;
	public boolean loadCompleted;
	public volatile long loadDurationMs;

	public int loadCount;

	public final Uri[] uris;
	public final int trackId;
	public final Plugin plugin;

	public final l[] dataSources;
	public final com.google.android.exoplayer2.t format;

	public PluginMediaLoader(
		com.google.android.exoplayer2.upstream.i_2 dataSource,
		l dataSpec,
		Uri[] uris,
		com.google.android.exoplayer2.t trackFormat,
		int trackSelectionReason,
		Object trackSelectionData,
		long startTimeUs,
		long endTimeUs,
		long chunkIndex,
		int trackId,
		com.google.android.exoplayer2.t format,
		Plugin plugin)
	{
		super(dataSource, dataSpec, trackFormat, trackSelectionReason, trackSelectionData, startTimeUs, endTimeUs, -9223372036854775807L, -9223372036854775807L, chunkIndex);
		this.trackId = trackId;
		this.uris = uris;
		// One slot per URI, or a single slot when no URIs are given, so index 0 is always valid.
		this.dataSources = new l[uris != null && uris.length > 0 ? uris.length : 1];
		this.loadCount = 0;
		this.format = format;
		this.plugin = plugin;
	}

	// Picks the URI for this attempt (rotating through alternatives on retries) and caches the prepared request per URI.
	private l resolveDataSpec(l dataSpec)
	{
		int targetIdx = 0;
		l request;
		
		if (uris != null && uris.length > 0)
		{
			// With three URIs, attempts 0, 1, 2 and 3 use indices 0, 1, 2 and 0.
			targetIdx = (loadCount % uris.length);
		}

		if (dataSources[targetIdx] != null)
		{
			// Rebuilds the incoming spec with two fields copied from the request cached for this
			// URI.
			return dataSpec.a().a(dataSources[targetIdx].a).b(dataSources[targetIdx].k).a();
		}

		// Only a retry with more than one URI swaps in another URI; the first attempt keeps the
		// incoming request.
		if (loadCount != 0 && uris != null && uris.length > 1)
		{
			request = PluginUtil.prepareRequestOrSelf(dataSpec.a().a(uris[targetIdx]).b(DataSpecUtil.defaultOption).a(), this.plugin, this.trackId);
		}
		else
		{
			request = PluginUtil.prepareRequestOrSelf(dataSpec, this.plugin, this.trackId);
		}

		dataSources[targetIdx] = request;
		return request;
	}

	@Override
	public void cancelLoad()
	{
	}

	@Override
	public boolean isLoadCompleted()
	{
		return this.loadCompleted;
	}

	@Override
	public void load() throws FileDataSource.FileDataSourceException, HttpDataSource$HttpDataSourceException, UdpDataSource.UdpDataSourceException, BufferedRtpDataSource.BufferedRtpDataSourceException, BufferedUdpDataSource.BufferedUdpDataSourceException, EOFException
	{
		long loadStartTimeMs = SystemClock.elapsedRealtime();
		ChunkExtractorWrapper extractor = this.getEncryptionInfo();
		extractor.setOffset(0L);
		TrackOutput2 output = extractor.getTrackOutput(0, this.trackId);
		output.setFormat(format);
		StreamInput outputStream = null;

		// Starting at bytesLoaded lets a retry resume after the bytes already written.
		l dataSpec = DataSpecUtil.fromPosition(this.bytesLoaded);
		long canDownload = -1;

		try
		{
			dataSpec = resolveDataSpec(dataSpec);

			canDownload = this.dataSource.a(dataSpec);

			long lengthThisLoad = canDownload;
			// A value of -1 means the length is unknown and is kept. Otherwise the length becomes
			// an end offset: 100 bytes loaded plus 400 opened gives 500.
			if (lengthThisLoad != -1)
			{
				lengthThisLoad += this.bytesLoaded;
			}

			trackEvent(this.dataSource.d(), this.dataSource.j());

			outputStream = new StreamInput(this.dataSource, this.bytesLoaded, lengthThisLoad);

			int nRead = 0;
			while (nRead != -1)
			{
				// The previous read is added before the next one, so the final -1 is never added.
				this.bytesLoaded += nRead;
				nRead = output.readSampleData(outputStream, Integer.MAX_VALUE, true);
			}

			output.sampleMetadata(this.startTimeUs, 1, (int)this.bytesLoaded, 0, null);
			
		}
		finally
		{
			k.a(this.dataSource);
			// The +1 keeps the duration positive even when less than a millisecond has passed.
			this.loadDurationMs = SystemClock.elapsedRealtime() - loadStartTimeMs + 1L;
			PluginUtil.sendRequestWithFallback(dataSpec, this.plugin, this.trackId, getUri(), getResponseHeaders(), getBytesLoaded());
			// Counting in finally means a failed attempt still moves the next one to another URI.
			loadCount++;
		}

		this.loadCompleted = true;
	}
}
