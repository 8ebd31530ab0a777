package ini.dcm.mediaplayer.ibis.drm;

import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.ExoMediaDrm;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Executes the DRM requests of an {@link IbisDrmSession} (licence server over HTTP, or a plugin)
 * and supplies the per-scheme request parameters.
 */
public interface IbisMediaDrmCallback {

    /** Chooses the scheme to use among those the device supports and the content offers. */
    UUID chooseScheme(UUID[] supportedSchemes, DrmInitData.SchemeData[] schemeDatas) throws Exception;

    /** Optional parameters of the key request (for example PRCustomData). */
    HashMap getKeyRequestParameters(UUID uuid) throws Exception;

    /** Property strings to set on the media DRM of the scheme (for example origin); may be null. */
    Map getMediaDrmProperties(UUID uuid);

    byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws Exception;

    /** The licence body, or null when the server answered with an error status. */
    byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request, byte[] initData) throws Exception;

    /** The licence server's whole answer, error statuses included. */
    LicenseHttpClient.Response executeKeyRequestForResponse(UUID uuid, ExoMediaDrm.KeyRequest request, byte[] initData) throws Exception;

    /** Told the outcome of a key request: null when the keys were loaded. */
    void onKeyResult(UUID uuid, Throwable error) throws Exception;
}
