/*
 * Contract for a source that gets track outputs from a provider, reads samples from an input, and
 * reports track groups and formats. The nested interfaces create such sources and their track
 * outputs.
 */
package unnamed;

import java.io.IOException;
import java.util.List;

public interface SampleSourceBridge {

	interface RendererFactory {
		SampleSourceBridge createRenderer(int index, com.google.android.exoplayer2.t format,
			 boolean enabled, List formats, TrackOutput2 trackOutput, PlayerHandle playerHandle);
	}

	interface TrackOutputProvider {
		TrackOutput2 createTrackOutput(int id, int type);
	}

	void updatePosition(TrackOutputProvider trackOutputProvider, long positionUs, long timeUs);

	boolean maybeReadSample(DataReader input, com.google.android.exoplayer2.t format) throws IOException;

	ChunkIndex getTrackGroups();

	com.google.android.exoplayer2.t[] getFormats();

	void release();
}
