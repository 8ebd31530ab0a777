/*
 * Exposes a media source's overall and per-track metadata and its manifest DRM init data until
 * released.
 */
package ini.dcm.mediaplayer;

import ini.dcm.mediaplayer.metadata.MetaData;

import java.util.Map;

public interface MetaDataParser {

    int getTrackCount();

    MetaData getMetaData();

    MetaData getTrackMetaData(int trackId);

    Map<String, String> getManifestDrmInitData();

    void release();
}
