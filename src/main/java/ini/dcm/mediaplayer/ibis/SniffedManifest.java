package ini.dcm.mediaplayer.ibis;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.util.List;
import java.util.Map;

/**
 * A manifest that FormatSniffer has loaded: its bytes, the URI asked for and the URI it came
 * from, the response headers, the plugin's licence URL, the load timing and the source it came
 * through. The media source builder passes it on to IbisPlayer.
 */
public class SniffedManifest {
    public final byte[] data;
    public final Uri originalUri;
    public final Uri uri;
    public final Map<String, List<String>> responseHeaders;
    @Nullable
    public final String drmLicenseUrl;
    public final long elapsedRealtimeMs;
    public final long loadDurationMs;
    public final DataSource dataSource;
    public final DataSpec dataSpec;

    public SniffedManifest(byte[] data, Uri originalUri, Uri uri, Map<String, List<String>> responseHeaders,
                           @Nullable String drmLicenseUrl, long elapsedRealtimeMs, long loadDurationMs,
                           DataSource dataSource, DataSpec dataSpec) {
        this.data = data;
        this.originalUri = originalUri;
        this.uri = uri;
        this.responseHeaders = responseHeaders;
        this.drmLicenseUrl = drmLicenseUrl;
        this.elapsedRealtimeMs = elapsedRealtimeMs;
        this.loadDurationMs = loadDurationMs;
        this.dataSource = dataSource;
        this.dataSpec = dataSpec;
    }
}
