package ini.dcm.mediaplayer.metadata;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import ini.dcm.mediaplayer.MetaDataParser;
import ini.dcm.mediaplayer.PlayerConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a DASH manifest (from the network, or a downloaded file path) and describes it: the
 * stream, each adaptation set of the first period as a track, and the DRM init data that the
 * manifest declares, one base64 PSSH box per scheme UUID.
 */
public class MediaParser implements MetaDataParser {
    private final MetaData metaData = new MetaData();
    private final List<MetaData> trackMetaData = new ArrayList<>();
    private final Map<String, String> drmInitData = new LinkedHashMap<>();

    /** Loads and parses the manifest at once; throws IOException when it cannot. */
    public MediaParser(Context context, String url, PlayerConfiguration playerConfiguration) throws IOException {
        DataSource dataSource = new DefaultDataSource.Factory(context).createDataSource();
        DashManifest manifest = ParsingLoadable.load(dataSource, new DashManifestParser(), Uri.parse(url), C.DATA_TYPE_MANIFEST);
        metaData.put("mime", "application/dash+xml");
        if (manifest.getPeriodCount() == 0) {
            return;
        }
        Period period = manifest.getPeriod(0);
        for (AdaptationSet adaptationSet : period.adaptationSets) {
            MetaData track = new MetaData();
            if (!adaptationSet.representations.isEmpty()) {
                Format format = adaptationSet.representations.get(0).format;
                track.put("mime", format.sampleMimeType != null ? format.sampleMimeType : format.containerMimeType);
                addDrmInitData(format.drmInitData);
            }
            trackMetaData.add(track);
        }
    }

    private void addDrmInitData(DrmInitData initData) {
        if (initData == null) {
            return;
        }
        for (int i = 0; i < initData.schemeDataCount; i++) {
            DrmInitData.SchemeData schemeData = initData.get(i);
            if (schemeData.uuid != null && schemeData.data != null
                    && !drmInitData.containsKey(schemeData.uuid.toString())) {
                drmInitData.put(schemeData.uuid.toString(), Base64.encodeToString(schemeData.data, Base64.NO_WRAP));
            }
        }
    }

    @Override
    public int getTrackCount() {
        return trackMetaData.size();
    }

    @Override
    public MetaData getMetaData() {
        return metaData;
    }

    @Override
    public MetaData getTrackMetaData(int trackId) {
        return trackId >= 0 && trackId < trackMetaData.size() ? trackMetaData.get(trackId) : null;
    }

    @Override
    public Map<String, String> getManifestDrmInitData() {
        return drmInitData;
    }

    /** The manifest is read whole in the constructor, so there is nothing left to free. */
    @Override
    public void release() {
    }
}
