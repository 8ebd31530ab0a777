/*
 * Defines the contract between the media player and a script-based plugin host. The contract
 * covers preparation, listener setters and optional network, adaptive, DRM and QoE sub-plugins,
 * any of which may be null. Nested value classes carry data across that boundary: network requests
 * and responses with headers as flat name/value pairs, DRM key request, response and result
 * records, and alert styling read from JSON with per-field defaults. Configuration and SharedData
 * are string maps behind the instance lock, and SharedData hands each value out only once. Util
 * converts between map-of-lists headers and HeaderField lists and compares dotted version strings.
 */
package ini.dcm.mediaplayer.plugin;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import ini.dcm.mediaplayer.ibis.QoEManager;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface NativePlugin {
    /**
     * Media type strings; note that Stream.mediaType starts as an empty string, not as one of
     * these.
     */
    String MEDIA_TYPE_VIDEO = "video";
    String MEDIA_TYPE_AUDIO = "audio";
    String MEDIA_TYPE_TEXT = "text";

    /**
     * Fixed DRM system identifiers written as lowercase, hyphenated UUID text.
     */
    String UUID_PLAYREADY = "9a04f079-9840-4286-ab92-e65be0885f95";
    String UUID_WIDEVINE = "edef8ba9-79d6-4ace-a3c8-27dcd51d21ed";


    /**
     * String settings shared between threads through the instance lock; unlike SharedData, reading
     * a key leaves it in place.
     */
    class Configuration {
        private HashMap<String, String> map;

        public Configuration() {
            this.map = new HashMap<>();
        }

        public synchronized boolean contains(String key) {
            return this.map.containsKey(key);
        }

        /**
         * Returns null both for a missing key and for a key stored with a null value, so use
         * contains to tell these apart.
         */
        public synchronized String get(String key) {
            String result = null;
            if (this.map.containsKey(key))
                result = this.map.get(key);
            return result;
        }

        public synchronized void remove(String key) {
            this.map.remove(key);
        }

        public synchronized void set(String key, String value) {
            this.map.put(key, value);
        }
    }


    /**
     * onKeyRequired receives the candidate protection systems and returns a ContentProtection. The
     * other methods pass key messages, responses and results, each tagged with an integer id.
     */
    interface DRMPlugin {

        void onKeyRequest(int keyRequestId, KeyRequest keyRequest, ContentProtection contentProtection);
        ContentProtection onKeyRequired(ContentProtection[] possibleDRMSystems);
        void onKeyResult(int requestId, KeyResult keyResult);
        void setCallback(Callback callback);
        void setKeyResponse(int requestId, KeyResponse keyResponse);

        void deleteCachedScript();

        interface Callback {
            void onKeyError(int key, int errorCode, String errorMessage);
            void onKeyResponse(int key, byte[] message);
        }

        final class ContentProtection implements Serializable {
            public final String uuid;
            public final byte[] psshData;
            public String customData;

            /**
             * A null customData is stored as an empty string, so a fresh instance never holds null
             * there; the field stays public and mutable, so later writes can still set it to null.
             */
            public ContentProtection(String str, byte[] psshdata, String customData) {
                this.uuid = str;
                this.psshData = psshdata;
                this.customData = customData;
                if (customData == null) this.customData = "";
            }

            @Override
            public String toString() {
                return "ContentProtection(" + this.uuid + ")";
            }
        }


        final class KeyRequest implements Serializable {
            public final byte[] message;
            public final String requestUrl;

            /**
             * uri must not be null, because equals is called on it. An empty uri becomes a null
             * requestUrl, so readers test requestUrl for null rather than for emptiness.
             */
            public KeyRequest(String uri, byte[] message) {
                if (uri.equals("")) {
                    this.requestUrl = null;
                } else {
                    this.requestUrl = uri;
                }
                this.message = message;
            }
        }



        /**
         * Holds either a key message or an error. The message-only constructor sets errorCode to 0
         * (the value of ErrorCode.OK) and errorMessage to null, while the two error constructors
         * leave message null.
         */
        final class KeyResponse implements Serializable {
            public final int errorCode;
            public final byte[] message;
            public final String errorMessage;

            public KeyResponse(int errorCode) {
                this(null, errorCode, null);
            }
            public KeyResponse(int errorCode, String errorMessage) {
                this(null, errorCode, errorMessage);
            }
            public KeyResponse(byte[] message, int errorCode, String errorMessage) {
                this.message = message;
                this.errorCode = errorCode;
                this.errorMessage = errorMessage;
            }
            public KeyResponse(byte[] message) {
                this(message, 0, null);
            }
        }


        /**
         * The no-argument constructor means success (true, code 0); the code-and-message
         * constructor forces result to false.
         */
        final class KeyResult implements Serializable {
            public final int errorCode;
            public final String errorMessage;
            public final boolean result;

            public KeyResult() {
                this(true, 0, null);
            }
            public KeyResult(int errorCode, String errorMessage) {
                this(false, errorCode, errorMessage);
            }
            public KeyResult(boolean value, int errorCode, String errorMessage) {
                this.result = value;
                this.errorCode = errorCode;
                this.errorMessage = errorMessage;
            }
        }
    }


    /**
     * The request hooks return a Request, so a plugin can edit the public fields of the one passed
     * in or return another. The response hooks do nothing by default, so implementations override
     * only the ones they need.
     */
    interface NetworkPlugin {

        void deleteCachedScript();

        NetworkPlugin.Request onFragmentRequest(NetworkPlugin.Request request, String str);

        default void onFragmentResponse(NetworkPlugin.Response response, String str) {
        }

        NetworkPlugin.Request onManifestRequest(NetworkPlugin.Request request);

        default void onManifestResponse(NetworkPlugin.Response response) {
        }

        final class Response implements Serializable {
            public final String edgeIP;
            public final Collection<NetworkPlugin.HeaderField> headers;
            public final String originalUri;
            public final String uri;

            /**
             * Collects headers as a name-to-values map and flattens them in build. For example,
             * addHeader("A","1") then addHeader("A","2") gives A=[1, 2], and build yields two
             * HeaderFields, (A,1) and (A,2).
             */
            public static class Builder {
                private String edgeIP;
                private String originalUri;
                private String uri;
                private Map<String, List<String>> headers = new HashMap();

                public NetworkPlugin.Response build() {
                    return new NetworkPlugin.Response(this.uri, this.originalUri, Util.convertHttpHeadersToHeaderFields(this.headers), this.edgeIP);
                }

                public NetworkPlugin.Response.Builder addHeader(String name, String value) {
                    if (this.headers == null) {
                        this.headers = new HashMap();
                    }

                    // Names are matched exactly, so names that differ only in letter case stay
                    // separate entries.
                    if (this.headers.containsKey(name)) {
                        this.headers.get(name).add(value);
                    } else {
                        List<String> values = new ArrayList();
                        values.add(value);
                        this.headers.put(name, values);
                    }

                    return this;
                }

                public NetworkPlugin.Response.Builder setEdgeIP(String value) {
                    this.edgeIP = value;
                    return this;
                }

                /**
                 * The given map is stored without copying, so later addHeader calls append into
                 * its lists. A null map is replaced with a new empty one.
                 */
                public NetworkPlugin.Response.Builder setHeaders(Map<String, List<String>> headers) {
                    this.headers = headers;
                    if (headers == null) {
                        this.headers = new HashMap();
                    }

                    return this;
                }

                public NetworkPlugin.Response.Builder setOriginalUri(String value) {
                    this.originalUri = value;
                    return this;
                }

                public NetworkPlugin.Response.Builder setUri(String value) {
                    this.uri = value;
                    return this;
                }
            }

            /**
             * A null header collection becomes an empty list, so instances built here never hold
             * null headers.
             */
            public Response(String uri, String originalUri, Collection<NetworkPlugin.HeaderField> headers, String edgeIP) {
                this.uri = uri;
                this.originalUri = originalUri;
                if (headers == null) {
                    headers = Util.convertHttpHeadersToHeaderFields(new HashMap());
                }

                this.headers = headers;
                this.edgeIP = edgeIP;
            }
        }

        /**
         * The fields are not final, so a network hook can rewrite the uri, headers or timeouts in
         * place.
         */
        final class Request implements Serializable {
            public Collection<NetworkPlugin.HeaderField> headers;
            public long connectionTimeoutMs;
            public long readTimeoutMs;
            public String uri;

            public Request(String uri, Collection<NetworkPlugin.HeaderField> headers, long connectionTimeoutMs, long readTimeoutMs) {
                this.uri = uri;
                if (headers == null) {
                    headers = Util.convertHttpHeadersToHeaderFields(new HashMap());
                }

                this.headers = headers;
                this.connectionTimeoutMs = connectionTimeoutMs;
                this.readTimeoutMs = readTimeoutMs;
            }
        }

        /**
         * One name/value pair. A header with several values appears as several HeaderFields that
         * share the name.
         */
        final class HeaderField implements Serializable {
            public final String name;
            public final String value;

            public HeaderField(String name, String value) {
                this.name = name;
                this.value = value;
            }
        }
    }



    /**
     * Source retention means this annotation is dropped at compile time and cannot be seen through
     * reflection.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface PluginName {
    }

    interface OnPreAlertListener {
        void onPreAlert(QOEHighlyCriticalInfo criticalInfo, NativePlugin.QOEViewInfo viewInfo, String msg);
    }

    interface OnAlertListener {
        void onAlert(String evtId);
    }

    interface OnInfoListener {
        void onInfo(String msg, boolean bShow);
    }

    interface OnErrorListener {
        void onError(PluginException e);
    }

    interface ScriptUpdateRequestListener {
        void onScriptUpdateRequest(PluginUpdateInfo updateInfo);
    }

    /**
     * OK is the same 0 that the success constructors of KeyResponse and KeyResult use.
     */
    class ErrorCode {
        public final static int OK = 0;
        public final static int FAILED_TO_GET_LICENSE = -2023;
    }

    class Util {
        /**
         * Compares in reverse argument order: the result is ver2 minus ver1 on the first part that
         * differs, so it is positive when sr2 is newer. For example, compareVersions("1.2.0",
         * "1.10.0") reaches the minor parts and returns 10 - 2 = 8.
         */
        public static int compareVersions(String sr1, String sr2) {
            Version ver1 = new Version(sr1);
            Version ver2 = new Version(sr2);
            return ver2.compareWith(ver1);
        }

        /**
         * A null map gives an empty list. Names come out in the map's iteration order, which a
         * HashMap leaves undefined, while the values under one name keep their list order.
         */
        public static Collection<NetworkPlugin.HeaderField> convertHttpHeadersToHeaderFields(Map<String, List<String>> headers) {
            Collection<NetworkPlugin.HeaderField> result =  new ArrayList<>();
            if (headers != null) {
                for (String key : headers.keySet())
                    for (String value : headers.get(key))
                        result.add(new NetworkPlugin.HeaderField(key, value));
            }
            return result;
        }

        /**
         * Inverse of the method above: fields that share a name are grouped into one list in the
         * order they arrive. A round trip keeps each name's values but not the order across names.
         */
        public static Map<String, List<String>> convertHeaderFieldsToHttpHeaders(Collection<NetworkPlugin.HeaderField> headers) {
            HashMap<String, List<String>> result = new HashMap<>();
            if (headers != null) {
                for (NetworkPlugin.HeaderField field : headers) {
                    if (!result.containsKey(field.name)) {
                        result.put(field.name, new ArrayList<>());
                    }
                    result.get(field.name).add(field.value);
                }
            }
            return result;
        }

        /**
         * A numeric major.minor.patch triple, where any missing part counts as 0.
         */
        public static class Version implements Comparable<Version> {
            final int major;
            final int minor;
            final int patch;

            public Version(String input) {
                int major = 0;
                int minor = 0;
                int patch = 0;

                try {
                    // Split the input on "." and parse the major, minor and patch parts.
                    String[] strings = input.split("\\.");
                    if (strings.length > 0) {
                        major = Integer.parseInt(strings[0]);
                    }
                    if (strings.length > 1) {
                        minor = Integer.parseInt(strings[1]);
                    }

                    if (strings.length > 2) {
                        patch = Integer.parseInt(strings[2]);
                    }
                } catch (Exception ignored) {
                }

                this.major = major;
                this.minor = minor;
                this.patch = patch;
            }

            /**
             * Returns the difference of the first part that differs, not just -1, 0 or 1, so
             * callers should test only its sign; comparing 1.4.0 with 1.2.9 returns 2.
             */
            public int compareWith(Version other) {
                if (this.major != other.major) {
                    return this.major - other.major;
                }
                if (this.minor != other.minor) {
                    return this.minor - other.minor;
                }
                return this.patch - other.patch;
            }

            @Override
            public int compareTo(@NonNull Version other) {
                return this.compareWith(other);
            }
        }
    }

    class PluginUpdateInfo {
        final @NonNull Item[] items;

        public PluginUpdateInfo(@NonNull Item[] items) {
            this.items = items;
        }

        /**
         * Joins items as Item(name, version) separated by ", ", and an empty array gives "". For
         * example, items (a, 1.0) and (b, 2.0) give "Item(a, 1.0), Item(b, 2.0)".
         */
        @Override
        public String toString() {
            String result = "";
            for (Item item: items) {
                if (!result.equals(""))
                    result += ", ";
                result +=  "Item(" + item.name + ", " + item.version + ")";
            }
            return result;
        }

        public static class Item implements Serializable {
            public final String name;
            public final String version;

            public Item(String name, String version) {
                this.name = name;
                this.version = version;
            }
        }
    }


    class QOEHighlyCriticalInfo {
        public final String title;
        public final String subtitle;
        public final String message;

        public QOEHighlyCriticalInfo(String title, String subtitle, String message) {
            this.title = title;
            this.subtitle = subtitle;
            this.message = message;
        }
    }

    /**
     * Placement and per-section text style of an alert. DEFAULT_VIEW_INFO pairs the "CENTER"
     * position with the three default section styles.
     */
    class QOEViewInfo implements Serializable {
        public static final QOEViewInfo DEFAULT_VIEW_INFO = new QOEViewInfo("CENTER",
                QOEViewDetailInfo.DEFAULT_TITLE_VIEW_DETAIL,
                QOEViewDetailInfo.DEFAULT_SUBTITLE_VIEW_DETAIL,
                QOEViewDetailInfo.DEFAULT_MESSAGE_VIEW_DETAIL);

        public final String position;
        public final QOEViewDetailInfo titleInfo;
        public final QOEViewDetailInfo subtitleInfo;
        public final QOEViewDetailInfo messageInfo;
        public QOEViewInfo(String position, QOEViewDetailInfo titleInfo, QOEViewDetailInfo subtitleInfo, QOEViewDetailInfo messageInfo) {
            this.position = position;
            this.titleInfo = titleInfo;
            this.subtitleInfo = subtitleInfo;
            this.messageInfo = messageInfo;
        }


        /**
         * Each of titleInfo, subtitleInfo and messageInfo that appears in the JSON is parsed by a
         * new Gson instance. Its detail deserializer is seeded with that section's default, so
         * missing fields inherit it. For example, {"titleInfo":{"fontSize":14}} gives a title that
         * is not bold or italic, with size 14, color "#ffffff" and underline, while subtitle,
         * message and position keep their defaults.
         */
        public static class QOEViewInfoDeserializer implements JsonDeserializer<QOEViewInfo> {
            @Override
            public QOEViewInfo deserialize(JsonElement element, Type type, JsonDeserializationContext jsonDeserializationContext) {
                // The element must be a JSON object, because Gson's getAsJsonObject throws
                // otherwise.
                JsonObject json = element.getAsJsonObject();

                JsonElement titleInfo = json.get("titleInfo");
                JsonElement subtitleInfo = json.get("subtitleInfo");
                JsonElement messageInfo = json.get("messageInfo");
                JsonElement position = json.get("position");

                QOEViewDetailInfo titleViewDetailInfo = QOEViewDetailInfo.DEFAULT_TITLE_VIEW_DETAIL;
                QOEViewDetailInfo subtitleViewDetailInfo = QOEViewDetailInfo.DEFAULT_SUBTITLE_VIEW_DETAIL;
                QOEViewDetailInfo messageViewDetailInfo = QOEViewDetailInfo.DEFAULT_MESSAGE_VIEW_DETAIL;

                String viewPosition = "CENTER";
                if (titleInfo != null)
                    titleViewDetailInfo = new GsonBuilder().registerTypeAdapter(QOEViewDetailInfo.class, new QOEViewDetailInfo.QOEViewDetailInfoDeserializer(titleViewDetailInfo)).create().fromJson(titleInfo, QOEViewDetailInfo.class);
                if (subtitleInfo != null)
                    subtitleViewDetailInfo = new GsonBuilder().registerTypeAdapter(QOEViewDetailInfo.class, new QOEViewDetailInfo.QOEViewDetailInfoDeserializer(subtitleViewDetailInfo)).create().fromJson(subtitleInfo, QOEViewDetailInfo.class);
                if (messageInfo != null)
                    messageViewDetailInfo = new GsonBuilder().registerTypeAdapter(QOEViewDetailInfo.class, new QOEViewDetailInfo.QOEViewDetailInfoDeserializer(messageViewDetailInfo)).create().fromJson(messageInfo, QOEViewDetailInfo.class);

                // A missing position and an explicit JSON null both keep "CENTER"; any other value
                // is read as a string.
                if (position != null && !position.equals(JsonNull.INSTANCE)) {
                    viewPosition = position.getAsString();
                }

                return new QOEViewInfo(viewPosition, titleViewDetailInfo, subtitleViewDetailInfo, messageViewDetailInfo);
            }
        }
    }

    /**
     * Text style of one alert section. The three defaults are identical except that only the title
     * default is underlined.
     */
    class QOEViewDetailInfo implements Serializable {
        public static final QOEViewDetailInfo DEFAULT_TITLE_VIEW_DETAIL = new QOEViewDetailInfo(false, false, 10, "#ffffff", true);
        public static final QOEViewDetailInfo DEFAULT_SUBTITLE_VIEW_DETAIL = new QOEViewDetailInfo(false, false, 10, "#ffffff", false);
        public static final QOEViewDetailInfo DEFAULT_MESSAGE_VIEW_DETAIL = new QOEViewDetailInfo(false, false, 10, "#ffffff", false);

        public final boolean fontStyleBold;
        public final boolean fontStyleItalic;
        public final int fontSize;
        public final String fontColor;
        public final boolean underline;
        public QOEViewDetailInfo(boolean fontStyleBold, boolean fontStyleItalic, int fontSize, String fontColor, boolean underline) {
            this.fontStyleBold = fontStyleBold;
            this.fontStyleItalic = fontStyleItalic;
            this.fontSize = fontSize;
            this.fontColor = fontColor;
            this.underline = underline;
        }


        /**
         * Lays the fields found in the JSON over defaultValue. defaultValue must not be null,
         * because every field starts from it.
         */
        public static class QOEViewDetailInfoDeserializer implements JsonDeserializer<QOEViewDetailInfo> {
            private final QOEViewDetailInfo defaultValue;

            public QOEViewDetailInfoDeserializer(QOEViewDetailInfo defaultValue) {
                this.defaultValue = defaultValue;
            }
            @Override
            public QOEViewDetailInfo deserialize(JsonElement element, Type type, JsonDeserializationContext jsonDeserializationContext) {
                JsonObject jsonObject = element.getAsJsonObject();

                boolean tmpFontStyleBold = defaultValue.fontStyleBold;
                boolean tmpFontStyleItalic = defaultValue.fontStyleItalic;
                int tmpFontSize = defaultValue.fontSize;
                String tmpFontColor = defaultValue.fontColor;
                boolean tmpUnderline = defaultValue.underline;

                JsonElement fontStyleBold = jsonObject.get("fontStyleBold");
                JsonElement fontStyleItalic = jsonObject.get("fontStyleItalic");
                JsonElement fontSize = jsonObject.get("fontSize");
                JsonElement fontColor = jsonObject.get("fontColor");
                JsonElement underline = jsonObject.get("underline");

                // Only a missing key falls back to the default. A key that is present with a value
                // of another kind, including JSON null, reaches Gson's getAs accessor, which
                // throws.
                if (fontStyleBold != null) tmpFontStyleBold = fontStyleBold.getAsBoolean();
                if (fontStyleItalic != null) tmpFontStyleItalic = fontStyleItalic.getAsBoolean();
                if (fontSize != null) tmpFontSize = fontSize.getAsInt();
                if (fontColor != null) tmpFontColor = fontColor.getAsString();
                if (underline != null) tmpUnderline = underline.getAsBoolean();

                return new QOEViewDetailInfo(tmpFontStyleBold, tmpFontStyleItalic, tmpFontSize, tmpFontColor, tmpUnderline);
            }
        }
    }


    /**
     * requestShowAlert carries the same info, view and message triple that
     * OnPreAlertListener.onPreAlert receives.
     */
    interface QOEPlugin {
        void deleteCachedScript();

        void onConfiguration(QOEConfig qoeConfig);
        void onQOEEvent(String evtId, Map<String, Object> map);
        void provideQOEResponse(String str);
        void requestShowAlert(QOEHighlyCriticalInfo criticalInfo, QOEViewInfo viewInfo, String message);

        class QOEConfig implements Cloneable, Serializable {
            /**
             * Used by the no-argument constructor, together with isDownloadOnly set to false.
             */
            public static final int DEFAULT_INTERVAL = 10;
            public int interval;
            public boolean isDownloadOnly;

            public QOEConfig() {
                this(DEFAULT_INTERVAL, false);
            }
            public QOEConfig(int interval, boolean isDownloadOnly) {
                this.interval = interval;
                this.isDownloadOnly = isDownloadOnly;
            }

            /**
             * Builds a new instance from the two fields instead of calling clone, so any field
             * added to the class must also be copied here.
             */
            public QOEConfig copy() {
                return new QOEConfig(this.interval, this.isDownloadOnly);
            }
        }
    }


    interface AdaptivePlugin {
        void deleteCachedScript();

        AdaptiveStreamingConfiguration getConfiguration();
        void setConfiguration(AdaptiveStreamingConfiguration configuration);

        AdaptiveStreamingConfiguration onConfiguration(AdaptiveStreamingConfiguration configuration);
        /**
         * Takes the candidate representations, the index chosen last time, a bandwidth estimate
         * and the current buffer duration, and returns an int.
         */
        int determineNextRepresentation(NativePlugin.AdaptivePlugin.Stream stream, NativePlugin.AdaptivePlugin.Representation[] representations, int lastSelectedRepresentationIndex, int estimatedBandwidth, long currentBufferDuration);
        int estimateBandwidth(NativePlugin.AdaptivePlugin.BandwidthEstimationSample[] bandwidthEstimationSamples, long totalBytesTransferred);



		/**
		 * streamId -1 and an empty mediaType are the values held until a caller sets them.
		 */
		final class Stream implements Serializable {
			public int streamId = -1;
			public String mediaType = "";
		}

		final class Representation implements Serializable {
			public int bitrate;
		}

		final class BandwidthEstimationSample implements Serializable {
			public long elapsedTime;
			public long size;
		}

		final class AdaptiveStreamingConfiguration implements Serializable {
		}
	}

    void prepare(@NonNull String url, @Nullable Handler handler, PreparationListener listener, long playbackPositionMs);

    void setEventHandler(@Nullable Handler eventHandler);
    void setOnAlertListener(@Nullable OnAlertListener alertListener);
    void setOnErrorListener(@Nullable OnErrorListener errorListener);
    void setOnInfoListener(@Nullable OnInfoListener infoListener);
    void setOnPreAlertListener(@Nullable OnPreAlertListener alertListener);
    void setScriptUpdateRequestListener(ScriptUpdateRequestListener updateRequestListener);

    void notifyPluginError(PluginException error);

    @NonNull
    SharedData getSharedData();

    @NonNull
    Configuration getConfiguration();

    /**
     * Each sub-plugin getter may return null, so callers check before use; only getSharedData and
     * getConfiguration are declared non-null.
     */
    @Nullable
    NetworkPlugin getNetworkPlugin();

    @Nullable
    AdaptivePlugin getAdaptivePlugin();

    @Nullable
    DRMPlugin getDrmPlugin();

    @Nullable
    QOEPlugin getQOEPlugin();


    void requestPluginScriptUpdate(PluginUpdateInfo updateInfo);


    void registerQoeManager(QoEManager qoeManager);
    /**
     * The session hooks and renewAuthentication default to doing nothing, so implementations
     * override only what they support.
     */
    default void openSession() {

    }

    default void closeSession() {

    }

    interface PreparationListener {
        void onPrepared(@Nullable String scriptName, boolean restarted);
        void onPreparationError(Exception e);
    }

    /**
     * A hand-off store in which each value is read once. Each method locks on its own, so contains
     * followed by get is not one atomic step, and another thread's get can remove the value in
     * between.
     */
    class SharedData {
        private Map<String, String> map;

        public SharedData() {
            this.map = new HashMap<>();
        }

        public synchronized boolean contains(String key) {
            return this.map.containsKey(key);
        }

        // Reading a value also removes it.
        public synchronized String get(String key) {
            // A missing key returns null and leaves the map unchanged. After set("k","v"),
            // get("k") returns "v", a second get("k") returns null, and contains("k") is false.
            String value = this.map.get(key);
            this.map.remove(key);
            return value;
        }

        public synchronized void remove(String key) {
            this.map.remove(key);
        }

        public synchronized void set(String key, String value) {
            this.map.put(key, value);
        }
    }

    default void renewAuthentication() {

    }
}
