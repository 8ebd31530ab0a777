/*
 * Wraps a NativePlugin so it can serve as the Plugin interface, forwarding each call to the host
 * or to one of its sub-plugins (adaptive, network, DRM or QOE) and converting arguments and
 * results through TypeConverter. Adaptive, network and QOE calls look up their sub-plugin first
 * and fall back to a fixed value when it is absent: -1, the input, an empty Marker, a default
 * Settings2 or nothing. DRM calls other than isSupported use the DRM sub-plugin without a null
 * check. Most calls into sub-plugins are wrapped so that a PluginException becomes a new Exception
 * while other exceptions pass through, and the host and configuration adapter are fixed at
 * construction and shared by every call.
 */
package ini.dcm.mediaplayer.plugin;

import ini.dcm.mediaplayer.MediaLog;
import ini.dcm.mediaplayer.ibis.plugin.Plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PluginAdapter implements Plugin {
    /**
     * Holds the constructor argument cast to BaseNativePlugin, which is what gives access to
     * protectionSystemPriorities and requestPluginScriptUpdate.
     */
    private final BaseNativePlugin host;
    private final Config configuration;

    public PluginAdapter(NativePlugin plugin) {
        // A NativePlugin that is not a BaseNativePlugin throws ClassCastException here, so no
        // adapter is created.
        host = (BaseNativePlugin) plugin;
        // The configuration object is fetched once; if the plugin later returns a different object
        // from getConfiguration(), Config queries still answer from this first one.
        configuration = new ConfigurationAdapter(plugin.getConfiguration());
    }

    @Override
    public Config getConfiguration() {
        return configuration;
    }

    @Override
    public UUID[] getDrmSchemes() {
        // Returns the host's own array reference, so writing into it changes the host's field.
        return host.protectionSystemPriorities;
    }

    @Override
    public boolean isSupported() {
        // DRM support is judged only by the presence of a DRM sub-plugin; setKeyListener,
        // resolveChunk, handleKeyRequest and onKeyResult2 depend on this being true.
        return host.getDrmPlugin() != null;
    }

    @Override
    public void openSession() throws Exception {
        try {
            host.openSession();
        } catch (java.lang.Exception e) {
            // A plugin may throw PluginException undeclared; it alone is translated.
            if (e instanceof PluginException) {
                throw TypeConverter.toPluginException((PluginException) e);
            }
            throw e;
        }
    }

    @Override
    public void closeSession() throws Exception {
        try {
            host.closeSession();
        } catch (java.lang.Exception e) {
            // A plugin may throw PluginException undeclared; it alone is translated.
            if (e instanceof PluginException) {
                throw TypeConverter.toPluginException((PluginException) e);
            }
            throw e;
        }
    }

    @Override
    public boolean isReady() {
        // Ready means only that an adaptive sub-plugin is present; nothing else about it is
        // checked.
        NativePlugin.AdaptivePlugin adaptivePlugin = host.getAdaptivePlugin();
        if (adaptivePlugin == null) {
            return false;
        }

        return true;
    }

    @Override
    public int readRange(ByteRange[] samples, long previousBandwidth) throws Exception {
        NativePlugin.AdaptivePlugin adaptivePlugin = host.getAdaptivePlugin();
        // -1 means no adaptive sub-plugin is available to estimate, and in that case the samples
        // are not converted.
        if (adaptivePlugin == null)
            return -1;

        NativePlugin.AdaptivePlugin.BandwidthEstimationSample[] bandwidthEstimationSamples = new NativePlugin.AdaptivePlugin.BandwidthEstimationSample[samples.length];
        // Builds one sample per byte range, in the same order; an empty array still reaches
        // estimateBandwidth.
        for (int i = 0; i < samples.length; i++) {
            bandwidthEstimationSamples[i] = TypeConverter.toBandwidthSample(samples[i]);
        }

        // Only estimateBandwidth is inside the try, so an exception raised while converting the
        // samples is rethrown untranslated.
        try {
            return adaptivePlugin.estimateBandwidth(bandwidthEstimationSamples, previousBandwidth);
        } catch (java.lang.Exception e) {
            // A plugin may throw PluginException undeclared; it alone is translated.
            if (e instanceof PluginException) {
                throw TypeConverter.toPluginException((PluginException) e);
            }
            throw e;
        }
    }

    @Override
    public Marker getMarker() {
        // A new Marker is returned whether or not the adaptive sub-plugin exists.
        NativePlugin.AdaptivePlugin adaptivePlugin = host.getAdaptivePlugin();
        if (adaptivePlugin == null) {
            return new Marker();
        }

        adaptivePlugin.getConfiguration();

        return new Marker();
    }

    @Override
    public void onMarker(Marker marker) {
        NativePlugin.AdaptivePlugin adaptivePlugin = host.getAdaptivePlugin();
        if (adaptivePlugin == null) {
            return;
        }

        // Unlike filterMarker, this hands the converted configuration to setConfiguration, returns
        // nothing and has no PluginException translation.
        adaptivePlugin.setConfiguration(TypeConverter.toAdaptiveConfig(marker));
    }

    @Override
    public Marker filterMarker(Marker marker) throws Exception {
        // Without an adaptive sub-plugin this returns an empty Marker, not the marker that
        // was passed in.
        NativePlugin.AdaptivePlugin adaptivePlugin = host.getAdaptivePlugin();
        if (adaptivePlugin == null) {
            return new Marker();
        }

        try {
            // The plugin receives a configuration built from the marker, and its answer is
            // converted back into a Marker for the caller.
            NativePlugin.AdaptivePlugin.AdaptiveStreamingConfiguration configuration = adaptivePlugin.onConfiguration(TypeConverter.toAdaptiveConfig(marker));

            return TypeConverter.toPluginAdaptiveConfig(configuration);
        } catch (java.lang.Exception e) {
            // A plugin may throw PluginException undeclared; it alone is translated.
            if (e instanceof PluginException) {
                throw TypeConverter.toPluginException((PluginException) e);
            }
            throw e;
        }
    }

    @Override
    public int fetchData(Status status, TrackId[] tracks, int format, int stream, long variation) throws Exception {
        // Returns -1 without an adaptive sub-plugin; otherwise the plugin's result is returned
        // unchanged. The status becomes the stream, and the tracks become representations one to
        // one, in order.
        NativePlugin.AdaptivePlugin adaptivePlugin = host.getAdaptivePlugin();
        if (adaptivePlugin == null)
            return -1;

        NativePlugin.AdaptivePlugin.Stream pluginStream = TypeConverter.toStream(status);

        NativePlugin.AdaptivePlugin.Representation[] representations = new NativePlugin.AdaptivePlugin.Representation[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            representations[i] = TypeConverter.toRepresentation(tracks[i]);
        }

        try {
            // format, stream and variation reach the plugin unchanged, after the converted stream
            // and representations.
            return adaptivePlugin.determineNextRepresentation(pluginStream, representations, format, stream, variation);
        } catch (java.lang.Exception e) {
            // A plugin may throw PluginException undeclared; it alone is translated.
            if (e instanceof PluginException) {
                throw TypeConverter.toPluginException((PluginException) e);
            }
            throw e;
        }
    }

    @Override
    public Resource prepareResource(Resource resource) throws Exception {
        NativePlugin.NetworkPlugin networkPlugin = host.getNetworkPlugin();
        // With no network sub-plugin the same Resource object is returned, not a copy.
        if (networkPlugin == null)
            return resource;

        // The request carries the URL, a header list copied one entry per header, and the start
        // and end offsets.
        NativePlugin.NetworkPlugin.Request request = TypeConverter.toNetworkRequest(resource);

        try {
            // Manifest variant; prepareResourceFor is otherwise identical but calls
            // onFragmentRequest with the type.
            NativePlugin.NetworkPlugin.Request rewrittenRequest = networkPlugin.onManifestRequest(request);
            // The caller gets a new Resource built from the request the plugin returns, not the
            // one it passed in.
            return TypeConverter.toPluginRequest(rewrittenRequest);
        } catch (java.lang.Exception e) {
            // A plugin may throw PluginException undeclared; it alone is translated.
            if (e instanceof PluginException) {
                throw TypeConverter.toPluginException((PluginException) e);
            }
            throw e;
        }
    }

    @Override
    public Resource prepareResourceFor(Resource resource, String type) throws Exception {
        NativePlugin.NetworkPlugin networkPlugin = host.getNetworkPlugin();
        if (networkPlugin == null)
            return resource;

        NativePlugin.NetworkPlugin.Request request = TypeConverter.toNetworkRequest(resource);

        try {
            // type is passed through unchanged to distinguish fragment requests.
            NativePlugin.NetworkPlugin.Request rewrittenRequest = networkPlugin.onFragmentRequest(request, type);
            return TypeConverter.toPluginRequest(rewrittenRequest);
        } catch (java.lang.Exception e) {
            // A plugin may throw PluginException undeclared; it alone is translated.
            if (e instanceof PluginException) {
                throw TypeConverter.toPluginException((PluginException) e);
            }
            throw e;
        }
    }

    @Override
    public void sendRequest(MediaRequest mediaRequest) throws Exception {
        NativePlugin.NetworkPlugin networkPlugin = host.getNetworkPlugin();
        // Without a network sub-plugin the media request is not reported at all.
        if (networkPlugin == null)
            return;

        // The response carries the URI, user agent, copied headers and DRM license URL; the
        // plugin's handler returns nothing, so only its side effects and exceptions matter.
        NativePlugin.NetworkPlugin.Response response = TypeConverter.toNetworkResponse(mediaRequest);

        try {
            networkPlugin.onManifestResponse(response);
        } catch (java.lang.Exception e) {
            // A plugin may throw PluginException undeclared; it alone is translated.
            if (e instanceof PluginException) {
                throw TypeConverter.toPluginException((PluginException) e);
            }
            throw e;
        }
    }

    @Override
    public void sendRequestTo(MediaRequest mediaRequest, String type) throws Exception {
        NativePlugin.NetworkPlugin networkPlugin = host.getNetworkPlugin();
        if (networkPlugin == null)
            return;

        NativePlugin.NetworkPlugin.Response response = TypeConverter.toNetworkResponse(mediaRequest);

        try {
            // Fragment counterpart of sendRequest, with type passed through unchanged.
            networkPlugin.onFragmentResponse(response, type);
        } catch (java.lang.Exception e) {
            // A plugin may throw PluginException undeclared; it alone is translated.
            if (e instanceof PluginException) {
                throw TypeConverter.toPluginException((PluginException) e);
            }
            throw e;
        }
    }

    @Override
    public void setKeyListener(KeyListener listener) {
        // Requires a DRM sub-plugin, since getDrmPlugin() is dereferenced directly. The anonymous
        // callback captures listener and forwards both key events to it with their arguments
        // unchanged.
        host.getDrmPlugin().setCallback(new NativePlugin.DRMPlugin.Callback() {

            @Override
            public void onKeyError(int key, int errorCode, String errorMessage) {
                listener.onKeyError(key, errorCode, errorMessage);
            }

            @Override
            public void onKeyResponse(int key, byte[] response) {
                listener.onKeyResponse(key, response);
            }

        });
    }

    @Override
    public Chunk resolveChunk(Chunk[] chunks) throws Exception {
        // One ContentProtection per chunk, in the same order as the input array.
        NativePlugin.DRMPlugin.ContentProtection[] relevantDataArray = new NativePlugin.DRMPlugin.ContentProtection[chunks.length];

        for (int i = 0; i < chunks.length; i++) {
            Chunk chunk = chunks[i];
            relevantDataArray[i] = TypeConverter.toContentProtection(chunk);
        }

        try {
            // Requires a DRM sub-plugin. The single ContentProtection returned is converted back
            // into a Chunk; a null result gives a null Chunk.
            NativePlugin.DRMPlugin.ContentProtection result = host.getDrmPlugin().onKeyRequired(relevantDataArray);

            return TypeConverter.toPluginProtection(result);
        } catch (java.lang.Exception e) {
            // A plugin may throw PluginException undeclared; it alone is translated.
            if (e instanceof PluginException) {
                throw TypeConverter.toPluginException((PluginException) e);
            }
            throw e;
        }
    }

    @Override
    public void handleKeyRequest(int i, KeyRequest keyRequest, Chunk chunk) throws Exception {
        // keyRequest is dereferenced for this log line, so a null request fails before any
        // conversion happens.
        MediaLog.d("TEST_NeoPlugin", "onKeyRequest keyRequest.requestUrl = " + keyRequest.keyId);
        NativePlugin.DRMPlugin.ContentProtection relevantData = TypeConverter.toContentProtection(chunk);
        NativePlugin.DRMPlugin.KeyRequest pluginKeyRequest = TypeConverter.toKeyRequest(keyRequest);

        try {
            host.getDrmPlugin().onKeyRequest(i, pluginKeyRequest, relevantData);
        } catch (java.lang.Exception e) {
            // A plugin may throw PluginException undeclared; it alone is translated.
            if (e instanceof PluginException) {
                throw TypeConverter.toPluginException((PluginException) e);
            }
            throw e;
        }
    }

    @Override
    public void onKeyResult2(int i, Result result) throws Exception {
        // Requires a DRM sub-plugin; the result's success flag, code and message are copied into a
        // KeyResult.
        NativePlugin.DRMPlugin.KeyResult keyResult = TypeConverter.toKeyResult(result);

        try {
            host.getDrmPlugin().onKeyResult(i, keyResult);
        } catch (java.lang.Exception e) {
            // A plugin may throw PluginException undeclared; it alone is translated.
            if (e instanceof PluginException) {
                throw TypeConverter.toPluginException((PluginException) e);
            }
            throw e;
        }
    }

    /**
     * Errors reported to the adapter are discarded; no sub-plugin is told about them.
     */
    @Override
    public void onError(Exception exception) {
    }

    @Override
    public Settings2 applySettings(Settings2 settings) throws Exception {
        // Without a QOE sub-plugin this returns a default Settings2, not the input. The result is
        // built from the same QOEConfig object given to onConfiguration, so fields the plugin sets
        // on it during that call are reflected.
        if (host.getQOEPlugin() == null)
            return new Settings2();

        try {
            // The QOE config is built from the settings' retryCount and enabled values.
            NativePlugin.QOEPlugin.QOEConfig qoeConfig = TypeConverter.toQoeConfig(settings);

            host.getQOEPlugin().onConfiguration(qoeConfig);

            return TypeConverter.toPluginQoeConfig(qoeConfig);
        } catch (java.lang.Exception e) {
            // A plugin may throw PluginException undeclared; it alone is translated.
            if (e instanceof PluginException) {
                throw TypeConverter.toPluginException((PluginException) e);
            }
            throw e;
        }
    }

    @Override
    public void sendEvent(String eventType, Map attributes) throws Exception {
        // Without a QOE sub-plugin the event is silently dropped.
        if (host.getQOEPlugin() == null)
            return;

        try {
            // eventType and attributes are passed on as given; the map is the caller's own object.
            host.getQOEPlugin().onQOEEvent(eventType, attributes);

        } catch (java.lang.Exception e) {
            // A plugin may throw PluginException undeclared; it alone is translated.
            if (e instanceof PluginException) {
                throw TypeConverter.toPluginException((PluginException) e);
            }
            throw e;
        }
    }

    @Override
    public void reportEvent(Object event) {
        // Only PluginUpdateInfo events are acted on; any other object, including null, is ignored.
        if (event instanceof NativePlugin.PluginUpdateInfo) {
            host.requestPluginScriptUpdate((NativePlugin.PluginUpdateInfo) event);
        }
    }

    /**
     * Returns the same host object this adapter forwards its calls to.
     */
    public NativePlugin getHost() {
        return host;
    }

    /**
     * Answers Config queries from the wrapped NativePlugin.Configuration.
     */
    public static class ConfigurationAdapter implements Config {
        final NativePlugin.Configuration configuration;

        public ConfigurationAdapter(NativePlugin.Configuration configuration) {
            this.configuration = configuration;
        }

        @Override
        public boolean isAllowed(String option) {
            // An option is allowed exactly when the wrapped configuration contains it, and rewrite
            // returns whatever the configuration maps it to.
            return configuration.contains(option);
        }

        @Override
        public String rewrite(String option) {
            return configuration.get(option);
        }
    }

    // Converts between the Plugin types and their NativePlugin counterparts.
    public static abstract class TypeConverter {
        /**
         * Each public to* method only delegates to its matching private build* method, so the
         * actual field mapping is found in the build* methods below.
         */
        public static Exception toPluginException(PluginException exception) {
            return buildPluginException(exception);
        }

        public static NativePlugin.AdaptivePlugin.AdaptiveStreamingConfiguration toAdaptiveConfig(Marker marker) {
            return buildAdaptiveConfig(marker);
        }

        public static Chunk toPluginProtection(NativePlugin.DRMPlugin.ContentProtection contentProtection) {
            return buildPluginProtection(contentProtection);
        }

        public static NativePlugin.DRMPlugin.KeyRequest toKeyRequest(KeyRequest keyRequest) {
            return buildKeyRequest(keyRequest);
        }

        public static NativePlugin.DRMPlugin.KeyResult toKeyResult(Result result) {
            return buildKeyResult(result);
        }

        public static NativePlugin.QOEPlugin.QOEConfig toQoeConfig(Settings2 settings) {
            return buildQoeConfig(settings);
        }

        public static Settings2 toPluginQoeConfig(NativePlugin.QOEPlugin.QOEConfig config) {
            return buildPluginQoeConfig(config);
        }

        public static Marker toPluginAdaptiveConfig(NativePlugin.AdaptivePlugin.AdaptiveStreamingConfiguration configuration) {
            return buildPluginAdaptiveConfig(configuration);
        }

        public static NativePlugin.AdaptivePlugin.Stream toStream(Status status) {
            return buildStream(status);
        }

        public static NativePlugin.AdaptivePlugin.Representation toRepresentation(TrackId trackId) {
            return buildRepresentation(trackId);
        }

        public static NativePlugin.AdaptivePlugin.BandwidthEstimationSample toBandwidthSample(ByteRange sample) {
            return buildBandwidthSample(sample);
        }

        public static NativePlugin.NetworkPlugin.Request toNetworkRequest(Resource resource) {
            return buildNetworkRequest(resource);
        }

        public static NativePlugin.NetworkPlugin.Response toNetworkResponse(MediaRequest mediaRequest) {
            return buildNetworkResponse(mediaRequest);
        }

        public static NativePlugin.DRMPlugin.ContentProtection toContentProtection(Chunk chunk) {
            return buildContentProtection(chunk);
        }

        public static Resource toPluginRequest(NativePlugin.NetworkPlugin.Request request) {
            return buildPluginRequest(request);
        }

        private static Exception buildPluginException(PluginException exception) {
            // The new Exception keeps the message and, when present, the cause. The
            // PluginException itself is not attached, so its own stack trace is not carried over.
            if (exception.getCause() != null) {
                return new Exception(exception.getMessage(), exception.getCause());
            }
            return new Exception(exception.getMessage());
        }

        private static NativePlugin.AdaptivePlugin.AdaptiveStreamingConfiguration buildAdaptiveConfig(Marker marker) {
            return new NativePlugin.AdaptivePlugin.AdaptiveStreamingConfiguration();
        }

        private static Chunk buildPluginProtection(NativePlugin.DRMPlugin.ContentProtection contentProtection) {
            // A null protection, for example when onKeyRequired returns none in resolveChunk,
            // yields a null Chunk rather than an exception.
            if (contentProtection != null) {
                return new Chunk(contentProtection.uuid, contentProtection.psshData, contentProtection.customData);
            }
            return null;
        }

        private static NativePlugin.DRMPlugin.KeyRequest buildKeyRequest(KeyRequest keyRequest) {
            return new NativePlugin.DRMPlugin.KeyRequest(keyRequest.keyId, keyRequest.key);
        }

        private static NativePlugin.DRMPlugin.KeyResult buildKeyResult(Result result) {
            return new NativePlugin.DRMPlugin.KeyResult(result.success, result.code, result.message);
        }

        private static NativePlugin.QOEPlugin.QOEConfig buildQoeConfig(Settings2 settings) {
            return new NativePlugin.QOEPlugin.QOEConfig(settings.retryCount, settings.enabled);
        }

        private static Settings2 buildPluginQoeConfig(NativePlugin.QOEPlugin.QOEConfig config) {
            return new Settings2(config.interval, config.isDownloadOnly);
        }

        private static Marker buildPluginAdaptiveConfig(NativePlugin.AdaptivePlugin.AdaptiveStreamingConfiguration configuration) {
            return new Marker();
        }

        /**
         * The status code (the content type) becomes streamId and its message (the format name)
         * becomes mediaType.
         */
        private static NativePlugin.AdaptivePlugin.Stream buildStream(Status status) {
            NativePlugin.AdaptivePlugin.Stream pluginStream = new NativePlugin.AdaptivePlugin.Stream();
            pluginStream.streamId = status.code;
            pluginStream.mediaType = status.message;
            return pluginStream;
        }

        /** A track id carries the representation's bitrate. */
        private static NativePlugin.AdaptivePlugin.Representation buildRepresentation(TrackId trackId) {
            NativePlugin.AdaptivePlugin.Representation representation = new NativePlugin.AdaptivePlugin.Representation();
            representation.bitrate = trackId.trackIndex;
            return representation;
        }

        private static NativePlugin.AdaptivePlugin.BandwidthEstimationSample buildBandwidthSample(ByteRange sample) {
            NativePlugin.AdaptivePlugin.BandwidthEstimationSample bandwidthSample = new NativePlugin.AdaptivePlugin.BandwidthEstimationSample();
            bandwidthSample.size = sample.start;
            bandwidthSample.elapsedTime = sample.end;

            return bandwidthSample;
        }

        private static NativePlugin.NetworkPlugin.Request buildNetworkRequest(Resource resource) {
            List<NativePlugin.NetworkPlugin.HeaderField> headerFields = new ArrayList<>();
            // headers is treated as a Collection of Header; an element of another type throws
            // ClassCastException inside the loop, and a null collection throws
            // NullPointerException.
            for (Header header : (Collection<Header>) resource.headers) {
                headerFields.add(new NativePlugin.NetworkPlugin.HeaderField(header.name, header.value));
            }
            return new NativePlugin.NetworkPlugin.Request(
                    resource.url,
                    headerFields,
                    resource.startOffset,
                    resource.endOffset
            );
        }

        private static NativePlugin.NetworkPlugin.Response buildNetworkResponse(MediaRequest mediaRequest) {
            List<NativePlugin.NetworkPlugin.HeaderField> headerFields = new ArrayList<>();
            // Same header copy as buildNetworkRequest, here taken from the media request's
            // headers.
            for (Header header : (Collection<Header>) mediaRequest.headers) {
                headerFields.add(new NativePlugin.NetworkPlugin.HeaderField(header.name, header.value));
            }
            return new NativePlugin.NetworkPlugin.Response(
                    mediaRequest.uri,
                    mediaRequest.userAgent,
                    headerFields,
                    mediaRequest.drmLicenseUrl
            );
        }

        private static NativePlugin.DRMPlugin.ContentProtection buildContentProtection(Chunk chunk) {
            // The chunk's id, data and content type become the ContentProtection constructor
            // arguments, in that order.
            return new NativePlugin.DRMPlugin.ContentProtection(chunk.id, chunk.data, chunk.contentType);
        }

        private static Resource buildPluginRequest(NativePlugin.NetworkPlugin.Request request) {
            List<Header> headerFields = new ArrayList<>();
            // Headers are copied back into new Header objects; a null headers list on the plugin's
            // request throws NullPointerException.
            for (NativePlugin.NetworkPlugin.HeaderField header : request.headers) {
                headerFields.add(new Header(header.name, header.value));
            }
            // The returned Resource takes the plugin request's URI, the copied headers and its
            // connection and read timeouts.
            return new Resource(
                    request.uri,
                    headerFields,
                    request.connectionTimeoutMs,
                    request.readTimeoutMs
            );
        }
    }
}
