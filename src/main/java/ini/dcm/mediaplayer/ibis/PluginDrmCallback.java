package ini.dcm.mediaplayer.ibis;

import android.media.MediaDrm;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.ExoMediaDrm;

import ini.dcm.mediaplayer.ibis.drm.IbisMediaDrmCallback;
import ini.dcm.mediaplayer.ibis.drm.LicenseHttpClient;

import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.plugin.UserPluginException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implementation of {@link IbisMediaDrmCallback} that uses a {@link Plugin} to determine how to request the keys for a DRM licence.
 */
public class PluginDrmCallback implements IbisMediaDrmCallback {

    /**
     * Orders scheme chunks by where their uuid appears in the plugin's getDrmSchemes() list,
     * earlier first.
     */
    public class ProtectionOrderComparator implements Comparator {
        private final List uuidOrder;

        public ProtectionOrderComparator(Plugin plugin) {
            uuidOrder = Arrays.asList(plugin.getDrmSchemes());
        }

        /**
         * Returns the difference between the positions of the uuids of {@code uuid1} and
         * {@code uuid2} in {@link #uuidOrder}, or 0 if either uuid can't be parsed.
         */
        public int compareByUuidOrder(Plugin.Chunk uuid1, Plugin.Chunk uuid2) {
            int index1;
            int index2;
            try {
                index1 = uuidOrder.indexOf(UUID.fromString(uuid1.id));
                index2 = uuidOrder.indexOf(UUID.fromString(uuid2.id));
            } catch (IllegalArgumentException ignored) {
                // An unparsable id compares equal to the other chunk.
                return 0;
            }
            // A uuid absent from the list gets index -1, so it sorts ahead of every listed one;
            // e.g. indexes 2 and -1 give 3, placing the unlisted chunk first.
            return index1 - index2;
        }

        @Override
        public int compare(Object left, Object right) {
            return compareByUuidOrder((Plugin.Chunk) left, (Plugin.Chunk) right);
        }

    }

    public static class InvalidUuidSelectionException extends Exception {
        private InvalidUuidSelectionException(String msg) {
            super(msg);
        }
    }

    /**
     * Called when an uuid selection is required.
     *
     * @param uuids all uuids found on the manifest, even those not supported by the device.
     * @param infos the scheme data in the same indexes as {@code uuids}
     * @return an uuid to be used for drm protection, or null if the device does not support any of
     * the given uuids or the plugin chooses none of them.
     * @throws InvalidUuidSelectionException if the uuid of the chosen scheme is null or invalid.
     */
    @Override
    public UUID chooseScheme(UUID[] uuids, DrmInitData.SchemeData[] infos) throws
            InvalidUuidSelectionException, Plugin.Exception {
        // infos is read at the same index as uuids, so it must be at least as long. Only schemes
        // that MediaDrm reports as supported on this device are offered to the plugin.
        List<Plugin.Chunk> supportedSchemes = new ArrayList<>();
        for (int i = 0; i < uuids.length; ++i) {
            UUID uuid = uuids[i];
            DrmInitData.SchemeData info = infos[i];
            if (MediaDrm.isCryptoSchemeSupported(uuid)) {
                String customData = null;
                // Custom data comes from the configuration key matching the scheme; any other
                // scheme gets null.
                if (uuid.equals(C.PLAYREADY_UUID)) {
                    customData = plugin.getConfiguration().rewrite("plugin.drm.playready.license.customData");
                } else if (uuid.equals(C.WIDEVINE_UUID)) {
                    customData = plugin.getConfiguration().rewrite("plugin.drm.widevine.license.customData");
                }
                supportedSchemes.add(new Plugin.Chunk(
                        uuid.toString(), info.data, customData
                ));
            } else {
                MediaLog.debug("Ibis.Callback", "found unsupported scheme: " + uuid.toString());
            }
        }
        if (supportedSchemes.isEmpty()) {
            MediaLog.warn("Ibis.Callback", "no supported uuid");
            return null;
        }
        // Sorting before resolveChunk hands the plugin the chunks in its own preference order.
        Collections.sort(supportedSchemes, new ProtectionOrderComparator(plugin));
        // now ask the plugin to choose one
        final Plugin.Chunk selectedScheme = plugin.resolveChunk(supportedSchemes.toArray(new Plugin.Chunk[supportedSchemes.size()]));
        if (selectedScheme == null) {
            MediaLog.warn("Ibis.Callback", "plugin didn't choose a protection system");
            return null;
        }
        // remember this for the key requests later
        customData = selectedScheme.contentType;
        // parse the uuid given to us
        if (selectedScheme.id == null) {
            throw new InvalidUuidSelectionException("UUID in the selected ContentProtection is null");
        }
        try {
            return UUID.fromString(selectedScheme.id);
        } catch (IllegalArgumentException e) {
            // rethrow it with a nicer exception
            throw new InvalidUuidSelectionException("invalid UUID " + selectedScheme.id);
        }
    }

    /**
     * Extra key-request parameters. Only the scheme read with the playready config keys gets one,
     * PRCustomData, taken from the chunk chosen during scheme selection, and only when non-empty.
     */
    @Override
    public HashMap getKeyRequestParameters(UUID uuid) {
        HashMap map = new HashMap();
        if (uuid.equals(C.WIDEVINE_UUID)) {
            // nothing
        } else if (uuid.equals(C.PLAYREADY_UUID)) {
            if (!TextUtils.isEmpty(customData)) {
                map.put("PRCustomData", customData);
            }
        }
        return map;
    }

    /**
     * Fetches a license through the plugin and blocks until its listener reports a response or an
     * error.
     */
    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request, byte[] data) throws Plugin.Exception, UserPluginException, InterruptedException {
        // The listener is installed before handleKeyRequest so that a callback fired during that
        // call is still caught.
        plugin.setKeyListener(new Plugin.KeyListener() {
            @Override
            public void onKeyError(final int sessionKey2, final int code, final String errorText) {
                failKeyRequest(code, errorText);

            }

            @Override
            public void onKeyResponse(int sessionKey2, byte[] data) {
                completeKeyRequest(data);
            }
        });
        // A configured url for the scheme takes precedence; the request's own url is used only
        // when the configuration returns null.
        String licenseUrl = null;
        if (uuid.equals(C.PLAYREADY_UUID)) {
            licenseUrl = plugin.getConfiguration().rewrite("plugin.drm.playready.license.url");
        } else if (uuid.equals(C.WIDEVINE_UUID)) {
            licenseUrl = plugin.getConfiguration().rewrite("plugin.drm.widevine.license.url");
        }
        // fall back if the configuration doesn't provide its own
        if (licenseUrl == null) {
            licenseUrl = request.getLicenseServerUrl();
        }
        // The error is cleared just before handleKeyRequest, so errorCode afterwards reflects only
        // this request.
        final Plugin.KeyRequest keyRequest = new Plugin.KeyRequest(licenseUrl, request.getData());
        // start the request
        storeError(0, null);
        plugin.handleKeyRequest(sessionId, keyRequest, new Plugin.Chunk(uuid.toString(), data, customData));
        // Checking under the lock skips the wait when the plugin already answered during
        // handleKeyRequest; completeKeyRequest and failKeyRequest take the same lock before
        // notifyAll.
        synchronized (this) {
            // entering a key request - wait for either success or error
            if (licenseResponse == null && errorCode == 0) {
                wait();
            }
        }
        // errorCode 0 means success, so the plugin must report failures with a nonzero code. A
        // missing message becomes "network error <code>", e.g. 503 gives "network error 503".
        if (errorCode != 0) {
            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = "network error " + errorCode;
            }
            throw new UserPluginException(errorCode, errorMessage);
        }
        return licenseResponse;
    }

    /**
     * Optional key-request properties: only the scheme read with the widevine config keys gets
     * origin; every other uuid gets null.
     */
    @Override
    public Map getMediaDrmProperties(UUID uuid) {
        if (uuid.equals(C.WIDEVINE_UUID)) {
            Map map = new HashMap(1);
            map.put("origin", origin);
            return map;
        } else if (uuid.equals(C.PLAYREADY_UUID)) {
            return null;
        } else {
            return null;
        }
    }

    /**
     * Code 0 with a null message is the no-error state.
     */
    private void storeError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.errorMessage = message;
    }

    /**
     * Provisioning request: posts with the request's headers, each wrapped as a one-element list,
     * and makes at most two attempts.
     */
    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) {
        try {
            String url = request.getDefaultUrl();
            byte[] requestData = request.getData();

            // A provisioning request carries no headers of its own.
            Map<String, List<String>> postHeaders = new HashMap<>();

            // The signed request is appended with "&", so the url must already carry a query
            // string.
            if (uuid.equals(C.WIDEVINE_UUID)) {
                // construct the url with proper data
                url = url + "&signedRequest=" + new String(requestData);
                // widevine provisioning sends no request body
                requestData = new byte[0];
            } else if (uuid.equals(C.PLAYREADY_UUID)) {
                // do nothing
            }
            // A success ends the loop at once. A 4xx status (a/100 == 4, e.g. 404) ends it without
            // retry. Other statuses and IOExceptions wait one second and try again. An interrupted
            // sleep stops retrying.
            int maxRetries = 2;
            IOException error = null;
            // implement a retry policy
            LicenseHttpClient client = new LicenseHttpClient();
            LicenseHttpClient.Response response = null;
            for (int retryCount = 0; retryCount < maxRetries; ++retryCount) {
                error = null;
                response = null;
                try {
                    MediaLog.verbose("Ibis.Callback", "provisioning #" + (retryCount + 1) + "/" + maxRetries);
                    response = client.post(url, postHeaders, requestData);
                    if (response.isSuccessful()) {
                        // success
                        break;
                    } else if ((response.statusCode/100) == 4) {
                        // client error
                        MediaLog.debug("Ibis.Callback", "provisioning error: HTTP " + response.statusCode);
                        break;
                    } else {
                        // server error
                        MediaLog.debug("Ibis.Callback", "provisioning error: HTTP " + response.statusCode);
                    }
                } catch (IOException e) {
                    error = e;
                    MediaLog.debug("Ibis.Callback", "provisioning error: " + error);
                }
                // retry if needed
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                    break;
                }
                MediaLog.debug("Ibis.Callback", "retrying request");
            }
            // An IOException on the last attempt takes precedence over any status; otherwise a
            // non-success status becomes an IOException carrying the code.
            if (error != null) {
                throw error;
            } else if (!response.isSuccessful()) {
                throw new IOException("HTTP status code " + response.statusCode);
            } else {
                return response.body;
            }
        } catch (IOException e) {
            // sneakyThrow lets the IOException leave a method that declares no checked exceptions.
            throw sneakyThrow(e);
        }
    }

    /**
     * Same plugin-driven key request as the byte[] variant, but wraps the body in a response with
     * status 200 and the url actually used.
     */
    @Override
    public LicenseHttpClient.Response executeKeyRequestForResponse(UUID uuid, ExoMediaDrm.KeyRequest request, byte[] data) throws Plugin.Exception, UserPluginException, InterruptedException {
        plugin.setKeyListener(new Plugin.KeyListener() {
            @Override
            public void onKeyError(final int sessionKey2, final int code, final String errorText) {
                failKeyRequest(code, errorText);

            }

            @Override
            public void onKeyResponse(int sessionKey2, byte[] data) {
                completeKeyRequest(data);
            }
        });

        // A bypass url with empty request data never reaches the plugin; the body returned is that
        // empty request data.
        if (request.getData().length == 0 && request.getLicenseServerUrl() != null && request.getLicenseServerUrl().startsWith("bypass:")) {
            // bypass urls are answered locally with the request data
            return new LicenseHttpClient.Response(request.getLicenseServerUrl(), 200, null, request.getData());
        }

        String licenseUrl = null;
        if (uuid.equals(C.PLAYREADY_UUID)) {
            licenseUrl = plugin.getConfiguration().rewrite("plugin.drm.playready.license.url");
        } else if (uuid.equals(C.WIDEVINE_UUID)) {
            licenseUrl = plugin.getConfiguration().rewrite("plugin.drm.widevine.license.url");
        }
        if (licenseUrl == null) {
            licenseUrl = request.getLicenseServerUrl();
        }
        final Plugin.KeyRequest keyRequest = new Plugin.KeyRequest(licenseUrl, request.getData());
        // start the request
        storeError(0, null);
        plugin.handleKeyRequest(sessionId, keyRequest, new Plugin.Chunk(uuid.toString(), data, customData));
        synchronized (this) {
            // entering a key request - wait for either success or error
            if (licenseResponse == null && errorCode == 0) {
                wait();
            }
        }
        if (errorCode != 0) {
            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = "network error " + errorCode;
            }
            throw new UserPluginException(errorCode, errorMessage);
        }
        return new LicenseHttpClient.Response(licenseUrl, 200, null, licenseResponse);
    }

    /**
     * Called from the plugin's listener. Stores the body and wakes the thread waiting in the key
     * request.
     */
    public void completeKeyRequest(byte[] data) {
        synchronized (this) {
            licenseResponse = data;
            // notify the entering thread
            notifyAll();
        }
    }

    /**
     * The error is stored before the wake-up, so the woken thread sees a nonzero errorCode.
     */
    public void failKeyRequest(int code, String errorText) {
        storeError(code, errorText);
        synchronized (this) {
            // notify the entering thread
            notifyAll();
        }
    }

    /**
     * Reports the key outcome to the plugin: a null error means success, otherwise it sends the
     * parsed code and the error's text.
     */
    @Override
    public void onKeyResult(UUID uuid, Throwable error) throws Plugin.Exception {
        if (error != null) {
            plugin.onKeyResult2(sessionId, new Plugin.Result(ExceptionParser.parse(error).errorCode, error.toString()));
        } else {
            plugin.onKeyResult2(sessionId, new Plugin.Result());
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure removes the cast to T at run time, so a checked exception passes undeclared; the
        // RuntimeException return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

    // the interface {@link Plugin} to communicate on key events
    private Plugin plugin;
    private String origin;

    private int sessionId;

    private static int sessionCounter;

    // variables used to synchronize with the key request thread
    private byte[] licenseResponse = null;
    /**
     * Set by scheme selection, then sent with every later key request and as PRCustomData.
     */
    private String customData;
    private int errorCode = 0;
    private String errorMessage = null;

    public PluginDrmCallback(Plugin plugin, String origin) {
        this.plugin = plugin;
        this.origin = origin;
        // The counter is static, so each callback gets the next id, starting at 1.
        sessionId = ++sessionCounter;
    }
}
