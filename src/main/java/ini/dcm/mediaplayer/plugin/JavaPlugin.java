/*
 * Supplies a media-player plugin whose adaptive, network, DRM and QOE parts are Java objects built
 * once per instance and handed out by the getters. The adaptive and network parts pass
 * configurations and requests back unchanged, and the QOE part only forwards alert requests. The
 * DRM part does the real work. onKeyRequired picks a ContentProtection and stores its custom data
 * in fields that onKeyRequest reads later, so it must run first for that header to carry a value.
 * onKeyRequest then posts the key message to a license server, using headers and retry settings
 * from the Configuration, and returns the outcome to the registered callback through
 * setKeyResponse.
 */
package ini.dcm.mediaplayer.plugin;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import ini.dcm.mediaplayer.ibis.MediaLog;
import ini.dcm.mediaplayer.ibis.drm.LicenseHttpClient;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class JavaPlugin extends BaseNativePlugin {

    /**
     * Each getter returns these same instances every time, so any state they hold, such as the DRM
     * callback and custom data, lasts for the life of this plugin.
     */
    private final AdaptivePlugin adaptivePlugin = new DefaultAdaptivePlugin();
    private final NetworkPlugin networkPlugin = new DefaultNetworkPlugin();
    private final DRMPlugin drmPlugin = new LicenseDrmPlugin();
    private final QOEPlugin qoePlugin = new DefaultQoePlugin();

    public JavaPlugin(Context context) {
        // Delegates with a fresh SharedData and an empty Configuration, so every config lookup
        // below falls back to its default unless entries are added later.
        this(context, new NativePlugin.SharedData(), new Configuration());
    }

    public JavaPlugin(Context context, SharedData sharedData, Configuration configuration) {
        super(sharedData, configuration);
    }

    @Override
    public AdaptivePlugin getAdaptivePlugin() {
        return adaptivePlugin;
    }

    @Override
    public DRMPlugin getDrmPlugin() {
        return drmPlugin;
    }

    @Override
    public NetworkPlugin getNetworkPlugin() {
        return networkPlugin;
    }

    @Override
    public QOEPlugin getQOEPlugin() {
        return qoePlugin;
    }

    @Override
    public void prepare(String source, Handler handler, PreparationListener preparationListener, long timeout) {

    }

    /**
     * Static nested, so it needs no enclosing plugin, and its only state is the configuration
     * object that setConfiguration replaces.
     */
    public static class DefaultAdaptivePlugin implements AdaptivePlugin {

        AdaptiveStreamingConfiguration configuration = new AdaptiveStreamingConfiguration();

        @Override
        public void deleteCachedScript() {
            throw new UnsupportedOperationException("deleteCachedScript is not supported");
        }

        @Override
        public int determineNextRepresentation(Stream stream, Representation[] representations, int index, int value, long time) {
            return -1;
        }

        @Override
        public int estimateBandwidth(BandwidthEstimationSample[] samples, long time) {
            return -1;
        }

        @Override
        public AdaptiveStreamingConfiguration getConfiguration() {
            return configuration;
        }

        @Override
        public AdaptiveStreamingConfiguration onConfiguration(AdaptiveStreamingConfiguration config) {
            // Returns the given config as is and does not store it; only setConfiguration changes
            // what getConfiguration returns.
            return config;
        }

        @Override
        public void setConfiguration(AdaptiveStreamingConfiguration config) {
            this.configuration = config;
        }
    }

    /**
     * Both request hooks return the request they were given, so manifest and fragment requests go
     * out unmodified.
     */
    public class DefaultNetworkPlugin implements NetworkPlugin {
        @Override
        public void deleteCachedScript() {
            throw new UnsupportedOperationException("deleteCachedScript is not supported");
        }

        @Override
        public Request onFragmentRequest(Request request, String fragment) {
            return request;
        }

        @Override
        public Request onManifestRequest(Request request) {
            return request;
        }
    }

    /**
     * Non-static, so each instance is tied to the enclosing plugin whose getConfiguration it
     * reads.
     */
    public class LicenseDrmPlugin implements DRMPlugin {

        /**
         * Filled by onKeyRequired from the chosen ContentProtection; customData becomes the
         * AcquireLicenseAssertion header value in onKeyRequest.
         */
        UUID contentUuid = null;
        String customData = null;
        /**
         * Must be set through setCallback before any key response, because setKeyResponse calls it
         * without a check.
         */
        private Callback callback = null;

        /**
         * Only the exact string "true" yields true; null or any other value, including "false" or
         * "TRUE", returns defaultValue.
         */
        private boolean parseBooleanOrDefault(String value, boolean defaultValue) {
            if (value != null) {
                try {
                    if (value.equals("true")) {
                        return true;
                    }
                } catch (Exception e) {
                }
            }
            return defaultValue;
        }

        /**
         * Empty, null or unparsable text returns defaultValue, so "30" gives 30 while "30ms" keeps
         * the default.
         */
        private int parseIntOrDefault(String value, int defaultValue) {
            try {
                if (!TextUtils.isEmpty(value)) {
                    return Integer.parseInt(value);
                }
            } catch (Exception e) {
            }
            return defaultValue;
        }

        /**
         * Turns an error body into message text; a null body gives null.
         */
        private String decodeUtf8(byte[] data) {
            if (data == null) {
                return null;
            }
            try {
                return new String(data, Charset.forName("UTF-8"));
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public void deleteCachedScript() {
            throw new UnsupportedOperationException("deleteCachedScript is not supported");
        }

        @Override
        public void onKeyRequest(int i, KeyRequest keyRequest, ContentProtection contentProtection) {
            String defaultURL = null;
            Map<String, List<String>> requestHeaders = new HashMap<String, List<String>>();
            boolean retry = false;
            int retryCount = 0;
            int retryInterval = 0;
            int retryMaxRedirect = 5;
            Configuration config = getConfiguration();
            // For the first UUID, the license URL comes from the key request, or from
            // configuration when it is null or empty, and the stored custom data is sent as a
            // header.
            if (contentProtection.uuid.equals("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")) {
                String url = keyRequest.requestUrl;
                if (TextUtils.isEmpty(url)) {
                    url = config.get("plugin.drm.widevine.license.url");
                }
                LicenseHttpClient.addHeader(requestHeaders, "AcquireLicenseAssertion", customData);
                LicenseHttpClient.addHeader(requestHeaders, "User-Agent", "ExampleClient (default)");
                defaultURL = url;
            } else if (contentProtection.uuid.equals("9a04f079-9840-4286-ab92-e65be0885f95")) {
                String url = keyRequest.requestUrl;
                // For the second UUID only a null request URL triggers the configured fallback,
                // and extra headers come from that UUID's own httpHeaders entry.
                if (url == null) {
                    url = config.get("plugin.drm.playready.license.url");
                }
                LicenseHttpClient.addHeader(requestHeaders, "User-Agent", "ExampleClient (default; playready)");
                if (config.contains("plugin.drm.playready.license.httpHeaders")) {
                    LicenseHttpClient.addHeaders(requestHeaders, config.get("plugin.drm.playready.license.httpHeaders"));
                }
                defaultURL = url;
            }
            // Common headers go into the same map after the UUID-specific ones, whichever branch
            // ran or if neither did.
            if (config.contains("drm.config.http.headers")) {
                LicenseHttpClient.addHeaders(requestHeaders, config.get("drm.config.http.headers"));
            }

            try {
                // Missing or unparsable settings keep the locals above: no retry, zero count and
                // interval, and five redirects.
                retry = parseBooleanOrDefault(config.get("drm.config.retry"), retry);
                retryCount = parseIntOrDefault(config.get("drm.config.retry_count"), retryCount);
                retryInterval = parseIntOrDefault(config.get("drm.config.retry_interval"), retryInterval);
                retryMaxRedirect = parseIntOrDefault(config.get("drm.config.max_redirects"), retryMaxRedirect);

                // A new client is built for each key request, so the redirect limit follows the
                // current configuration.
                LicenseHttpClient client = new LicenseHttpClient(retryMaxRedirect);

                LicenseHttpClient.Response response = client.post(defaultURL, requestHeaders, keyRequest.message);
                // Retry only on request timeout (408) or service unavailable (503)
                if (!response.isSuccessful() && retry) {
                    // With retry "true", retry_count 3 and retry_interval 500, a first 503 leads
                    // to at most two more posts, each after a 500 ms sleep. Any other failing
                    // status ends the loop at once.
                    for (int j = 1; j < retryCount && (response.statusCode == 408 || response.statusCode == 503); j++) {
                        try {
                            Thread.sleep(retryInterval);
                        } catch (Exception e) {
                            // Restores the interrupt flag and stops retrying, so the last response
                            // received is the one reported; other exceptions from sleep are
                            // ignored and the post still runs.
                            if (e instanceof InterruptedException) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                        response = client.post(defaultURL, requestHeaders, keyRequest.message);
                        if (response.isSuccessful()) {
                            break;
                        }
                    }
                }
                // A success passes the raw body as the key message; a failure passes the HTTP
                // status and the body decoded as UTF-8 text.
                if (response.isSuccessful()) {
                    setKeyResponse(i, new KeyResponse(response.body));
                } else {
                    setKeyResponse(i, new KeyResponse(response.statusCode, decodeUtf8(response.body)));
                }
            } catch (IOException e) {
                // A network failure goes through the same error path, with the exception text as
                // its message.
                setKeyResponse(i, new KeyResponse(-1004, e.toString()));
            }
        }

        @Override
        public ContentProtection onKeyRequired(ContentProtection[] contentProtections) {
            Configuration config = getConfiguration();

            ContentProtection withCustomData = null;
            ContentProtection withoutCustomData = null;

            for (ContentProtection cp : contentProtections) {
                boolean hasCustomData = false;
                boolean missingCustomData = false;

                String uuid = cp.uuid;

                if (uuid.equals("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")) {
                    cp.customData = config.get("plugin.drm.widevine.license.customData");
                    hasCustomData = !TextUtils.isEmpty(cp.customData);
                    missingCustomData = !hasCustomData;
                } else if (uuid.equals("9a04f079-9840-4286-ab92-e65be0885f95")) {
                    cp.customData = config.get("plugin.drm.playready.license.customData");
                    hasCustomData = !TextUtils.isEmpty(cp.customData);
                    missingCustomData = !hasCustomData;
                }

                // Only the first match of each kind is kept, so later entries cannot replace it.
                if (withCustomData == null && hasCustomData) {
                    withCustomData = cp;
                }
                if (withoutCustomData == null && missingCustomData) {
                    withoutCustomData = cp;
                }
            }

            if (withCustomData != null) {
                try {
                    contentUuid = UUID.fromString(withCustomData.uuid);
                } catch (IllegalArgumentException e) {
                    // If the chosen UUID cannot be parsed, the one without data is returned and
                    // the stored custom data is left as it was.
                    return withoutCustomData;
                }
                customData = withCustomData.customData;
            }

            return withCustomData == null ? withoutCustomData : withCustomData;
        }

        @Override
        public void onKeyResult(int i, KeyResult keyResult) {
            MediaLog.debug("BaseNativePlugin", "Key result (" + i + "): error=" + keyResult.errorCode);
        }

        @Override
        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void setKeyResponse(int id, KeyResponse keyResponse) {
            // Dispatches on errorCode: a non-zero code goes to onKeyError with its message, and
            // zero delivers the key message through onKeyResponse.
            if (keyResponse.errorCode != 0) {
                this.callback.onKeyError(id, keyResponse.errorCode, keyResponse.errorMessage);
            } else {
                this.callback.onKeyResponse(id, keyResponse.message);
            }
        }
    }

    /**
     * Configuration, events and responses are ignored; only alert requests have an effect.
     */
    public class DefaultQoePlugin implements QOEPlugin {
        @Override
        public void deleteCachedScript() {
            throw new UnsupportedOperationException("deleteCachedScript is not supported");
        }

        @Override
        public void onConfiguration(QOEConfig config) {

        }

        @Override
        public void onQOEEvent(String eventType, Map event) {
        }

        @Override
        public void provideQOEResponse(String response) {
            return;
        }

        @Override
        public void requestShowAlert(QOEHighlyCriticalInfo highlyCriticalInfo, QOEViewInfo viewInfo, String message) {
            // Passes the alert to the enclosing plugin's notifyPreAlert with its arguments
            // unchanged.
            notifyPreAlert(highlyCriticalInfo, viewInfo, message);
        }
    }

}
