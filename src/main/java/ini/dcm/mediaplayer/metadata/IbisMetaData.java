package ini.dcm.mediaplayer.metadata;

import com.google.android.exoplayer2.Format;

import ini.dcm.mediaplayer.ibis.drm.IbisMediaDrmFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Metadata of a prepared stream, built from the player's track formats: "live", "duration",
 * "trackCount", "mime", and per track "bitrate", "width", "height", "language", "adaptive".
 */
public class IbisMetaData extends MetaData {
    private final List<MetaData> tracks = new ArrayList<>();
    private final List<Format> rendererFormats = new ArrayList<>();

    public static IbisMetaData create(boolean live, long durationMs, int groupCount, IbisMediaDrmFactory drmFactory) {
        IbisMetaData metaData = new IbisMetaData();
        metaData.put("live", live);
        metaData.put("duration", durationMs);
        metaData.put("trackCount", groupCount);
        return metaData;
    }

    public static IbisMetaData fromFormat(Format format, long durationMs, boolean adaptive, IbisMediaDrmFactory drmFactory) {
        IbisMetaData metaData = new IbisMetaData();
        metaData.put("mime", format.sampleMimeType != null ? format.sampleMimeType : format.containerMimeType);
        metaData.put("duration", durationMs);
        metaData.put("bitrate", format.bitrate);
        metaData.put("width", format.width);
        metaData.put("height", format.height);
        metaData.put("language", format.language);
        metaData.put("adaptive", adaptive);
        return metaData;
    }

    public void addFormat(Format format) {
        tracks.add(fromFormat(format, 0L, false, null));
    }

    /** The format a renderer plays now; null when it plays none. */
    public void addRendererFormat(Format format) {
        if (format != null) {
            rendererFormats.add(format);
        }
    }

    /** Puts the collected tracks under "tracks" and the renderers' formats under "rendererFormats". */
    public void complete() {
        put("tracks", tracks.toArray(new MetaData[0]));
        put("rendererFormats", rendererFormats.toArray(new Format[0]));
    }
}
