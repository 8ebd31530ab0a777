package ini.dcm.mediaplayer.ibis.drm;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * The licence server's answer to a key request as the player reports it: HTTP status, headers,
 * body, the licence server URL, and whether the keys were restored from storage instead.
 */
public class KeyResponseInfo {
    public final int statusCode;
    @Nullable
    public final Map<String, List<String>> headers;
    @Nullable
    public final byte[] body;
    @Nullable
    public final String licenseServerUrl;
    public final boolean restored;

    public KeyResponseInfo(int statusCode, @Nullable Map<String, List<String>> headers, @Nullable byte[] body,
                           @Nullable String licenseServerUrl, boolean restored) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
        this.licenseServerUrl = licenseServerUrl;
        this.restored = restored;
    }
}
