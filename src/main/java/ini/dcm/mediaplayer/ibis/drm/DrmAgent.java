package ini.dcm.mediaplayer.ibis.drm;

import java.util.HashMap;
import java.util.Map;

/**
 * DRM agent to handle fetching license data.
 */
public interface DrmAgent {

    /**
     * DRM sessionID
     *
     * @return String: session id
     */
    String getSessionId();

    /**
     * License data
     *
     * @return byte array of license data
     */
    byte[] getLicenseData(final String mediaId, final byte[] keyResponse);


    /**
     * String form of the license result for the same inputs as getLicenseData.
     */
    String getLicenseResponse(final String mediaId, final byte[] keyResponse);


    /**
     * Raw map types; this interface fixes no key or value types.
     */
    Map getRequestProperties();

    Map getResponseHeaders();

    HashMap getHeaders();

    String getDeviceId();

}
