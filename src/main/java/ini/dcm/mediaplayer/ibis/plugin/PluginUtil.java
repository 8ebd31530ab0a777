/*
 * Connects ExoPlayer DataSpec requests to a Plugin: it turns a request into a Plugin.Resource or
 * Plugin.MediaRequest, lets the plugin rewrite or observe it, and rebuilds a DataSpec from the
 * plugin's answer. Headers move between DataSpec's one-value-per-name map, a name-to-list map and
 * a Collection of Plugin.Header through toMultiMap, headersToCollection, collectionToHeaders and
 * toSingleMap. Byte ranges are held as inclusive start and end offsets with -1 for unset, and
 * endOffsetOf and withRange convert them from and to DataSpec position and length. The OrSelf and
 * WithFallback entry points report plugin errors to Plugin.onError and carry on, while
 * prepareRequest and sendRequestSafe throw them.
 */
package ini.dcm.mediaplayer.ibis.plugin;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import ini.dcm.mediaplayer.ibis.SniffedManifest;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class PluginUtil {
    /**
     * Does nothing without a plugin; a plugin error goes to plugin.onError instead of the caller.
     * request.uri is sent as the loaded URI, and a null originalUri is replaced by it in
     * sendRequestSafe.
     */
    public static void sendRequestWithFallback(DataSpec request, Plugin plugin, int trackType, Uri originalUri, Map<String, List<String>> headers, String sessionId) {
        if (plugin != null) {
            try {
                sendRequestSafe(plugin, trackType, request.uri, originalUri, headers, sessionId);
            } catch (Plugin.Exception e) {
                plugin.onError(e);
            }
        }
    }

    public static Plugin.MediaRequest toPluginRequest(DataSource dataSource, DataSpec request) {
        // dataSource.getUri() is used when it is non-null, otherwise request.uri. The host address is
        // looked up from whichever Uri is chosen.
        Uri uri = dataSource.getUri() != null ? dataSource.getUri() : request.uri;
        // The resolved host address is passed in buildRequest's sessionId position, so it ends up
        // in MediaRequest.sessionId; resolving the host name may block.
        return buildRequest(request.uri, uri, dataSource.getResponseHeaders(), resolveHostAddress(uri));
    }

    /**
     * Same as the DataSource form, for a sniffed manifest: originalUri is the manifest's original
     * URI, uri is the one it was read from, and the host of uri is resolved.
     */
    public static Plugin.MediaRequest toPluginRequest(SniffedManifest manifest) {
        return buildRequest(manifest.originalUri, manifest.uri, manifest.responseHeaders, resolveHostAddress(manifest.uri));
    }

    // track type 0 is treated as 2
    public static int orDefaultValue(int trackType) {
        return trackType == 0 ? 2 : trackType;
    }

    /**
     * Returns the plugin's rewritten request, or the request unchanged when there is no plugin or
     * the plugin throws; in the second case the error goes to plugin.onError.
     */
    public static DataSpec prepareRequestOrSelf(DataSpec request, Plugin plugin, int role) {
        if (plugin != null) {
            try {
                return prepareRequest(plugin, request, role);
            } catch (Plugin.Exception e) {
                plugin.onError(e);
            }
        }

        return request;
    }

    public static DataSpec prepareRequest(Plugin plugin, DataSpec request, int trackType) throws Plugin.Exception {
        // DataSpec headers have one value per name; they are wrapped into one-element lists and
        // then flattened into Plugin.Header entries.
        Collection headers = headersToCollection(toMultiMap(request.httpRequestHeaders));
        // The byte range of the request: its position, and its last byte when the length is set.
        long startOffset = request.position;
        // For position 100 and length 50 this is 149; with the length unset it is -1 and the range
        // stays open.
        long endOffset = endOffsetOf(request);
        Plugin.Resource resource = new Plugin.Resource(request.uri.toString(), headers, startOffset, endOffset);
        resource = plugin.prepareResourceFor(resource, trackTypeName(trackType));
        // Must run before Uri.parse below: a null URL becomes the empty string, and headers with
        // empty names are dropped.
        normalizeResource(resource);
        DataSpec.Builder builder = request.buildUpon().setUri(Uri.parse(resource.url));

        // Headers the plugin gave more than once under one name are joined into a single value, so
        // two Accept entries a and b become "a, b".
        DataSpec newRequest = builder.setHttpRequestHeaders(toSingleMap(collectionToHeaders(resource.headers))).build();

        // The request is only rebuilt when the plugin set at least one offset, and a side left at
        // -1 keeps the rebuilt request's value. For example, start 100 with end -1 gives start 100
        // and the rebuilt request's last byte as the end.
        if (resource.startOffset != -1 || resource.endOffset != -1) {
            startOffset = resource.startOffset == -1 ? newRequest.position : resource.startOffset;
            endOffset = resource.endOffset == -1 ? endOffsetOf(newRequest) : resource.endOffset;

            newRequest = withRange(newRequest, startOffset, endOffset);
        }

        return newRequest;
    }

    public static void sendRequestSafe(Plugin plugin, int trackType, Uri uri, Uri originalUri, Map<String, List<String>> headers, String sessionId) throws Plugin.Exception {
        // A null originalUri falls back to uri, because buildRequest calls toString on both.
        plugin.sendRequestTo(buildRequest(originalUri != null ? originalUri : uri, uri, headers, sessionId), trackTypeName(trackType));
    }

    /**
     * Headers with a null name are skipped, and each value of a name becomes its own entry; a null
     * sessionId leaves the builder's null in place.
     */
    public static Plugin.MediaRequest buildRequest(Uri originalUri, Uri uri, Map<String, List<String>> headers, String sessionId) {
        Builder builder = new Builder();

        builder.setUri(uri.toString()).setOriginalUri(originalUri.toString());

        if (headers != null) {
            for (String name : headers.keySet()) {
                if (name == null) {
                    continue;
                }

                for (String value : headers.get(name)) {
                    builder.addHeader(name, value);
                }
            }
        }

        if (sessionId != null) {
            builder.setSessionId(sessionId);
        }

        return builder.build();
    }

    public static String resolveHostAddress(Uri uri) {
        // The scheme is lower-cased first, so HTTP and Https both qualify; any other or missing
        // scheme returns null without a lookup.
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.US) : "";
        if (scheme.startsWith("http") || scheme.startsWith("https")) {
            try {
                InetAddress address = InetAddress.getByName(uri.getHost());
                // Returns the numeric address text; an unknown host is logged at debug level and
                // gives null.
                return address.getHostAddress();
            } catch (UnknownHostException e) {
                MediaLog.debug("PluginUtil", "unknown address for " + uri.getHost());
            }
        }

        return null;
    }

    /** The last byte of the request's range, -1 when its length is unset. */
    public static long endOffsetOf(DataSpec request) {
        return request.length == C.LENGTH_UNSET ? -1 : request.position + request.length - 1;
    }

    /** The request with its range set to the bytes from start to end, an end of -1 leaving it open. */
    public static DataSpec withRange(DataSpec request, long start, long end) {
        // Negative starts are clamped to 0, and the length counts both ends. Start 100 with end
        // 149 gives position 100 and length 50; start -1 with end 149 gives position 0 and length
        // 150.
        long position = Math.max(start, 0);
        return request.buildUpon().setPosition(position)
                .setLength(end == -1 ? C.LENGTH_UNSET : end - position + 1).build();
    }

    /** DataSpec headers hold one value a name; the plugin side holds lists. */
    private static Map toMultiMap(Map<String, String> headers) {
        Map map = new HashMap();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // Each value becomes a one-element list, so the map matches the name-to-list form that
            // headersToCollection expects.
            List values = new ArrayList();
            values.add(entry.getValue());
            map.put(entry.getKey(), values);
        }
        return map;
    }

    /** Joins repeated values of a name with ", ", as HTTP allows. */
    public static Map<String, String> toSingleMap(Map headers) {
        Map<String, String> map = new HashMap<>();
        for (Object name : headers.keySet()) {
            // Values are joined in list order; a name with an empty list maps to the empty string.
            map.put((String) name, TextUtils.join(", ", (Collection) headers.get(name)));
        }
        return map;
    }

    /**
     * Flattens a name-to-list map into one Header per value; a null map gives an empty list, and
     * names come out in the map's iteration order.
     */
    public static Collection headersToCollection(Map headers) {
        Collection requestHeaders = new ArrayList();
        if (headers != null) {
            for (Object name : headers.keySet()) {
                for (Object value : (Collection) headers.get(name)) {
                    requestHeaders.add(new Plugin.Header((String) name, (String) value));
                }
            }
        }

        return requestHeaders;
    }

    public static Map collectionToHeaders(Collection headers) {
        // Inverse of headersToCollection: Headers with the same name are gathered into one list in
        // collection order, and a null collection gives an empty map.
        Map map = new HashMap();
        if (headers != null) {
            for (Object object : headers) {
                Plugin.Header header = (Plugin.Header) object;
                if (!map.containsKey(header.name)) {
                    map.put(header.name, new ArrayList());
                }
                ((List) map.get(header.name)).add(header.value);
            }
        }

        return map;
    }

    /**
     * Returns the name of the given track type (e.g. "audio", "video").
     */
    public static String trackTypeName(int trackType) {
        // Any value other than 1, 2 or 3, including 0, gives "unknown"; orDefaultValue turns 0
        // into 2, which is named video here.
        switch (trackType) {
            case 1:
                return "audio";
            case 2:
                return "video";
            case 3:
                return "text";
            default:
                return "unknown";
        }
    }

    /**
     * Changes the Resource in place and keeps the remaining headers in order; a null header
     * collection is left null.
     */
    public static void normalizeResource(Plugin.Resource resource) {
        if (resource.url == null) {
            resource.url = "";
        }
        if (resource.headers != null) {
            Iterator i = resource.headers.iterator();
            while (i.hasNext()) {
                Plugin.Header header = (Plugin.Header) i.next();
                if (TextUtils.isEmpty(header.name)) {
                    i.remove(); // empty name: filter it out
                }
            }
        }
    }

    public static DataSpec loadWithHeaders(Plugin plugin, String url, Map headers) {
        // Offsets of -1 leave the range open unless the plugin sets one.
        return loadResource(plugin, url, headersToCollection(headers), -1, -1);
    }

    public static DataSpec loadResource(Plugin plugin, String url, Collection headers, int startOffset, int endOffset) {
        // plugin errors are rethrown without being declared
        try {
            try {
                // The plugin may change the URL, headers and offsets; its offsets replace the
                // arguments only where they are not -1, and are narrowed to int.
                Plugin.Resource resource = plugin.prepareResource(new Plugin.Resource(url, headers, startOffset, endOffset));
                normalizeResource(resource);
                Map headerMap = collectionToHeaders(resource.headers);
                if (resource.startOffset != -1) {
                    startOffset = (int) resource.startOffset;
                }
                if (resource.endOffset != -1) {
                    endOffset = (int) resource.endOffset;
                }
                // The first build only carries the GET method; buildUpon then replaces the URI
                // with the plugin's URL and sets the joined headers.
                DataSpec result = new DataSpec.Builder()
                        .setUri(url)
                        .setHttpMethod(DataSpec.HTTP_METHOD_GET)
                        .build()
                        .buildUpon()
                        .setUri(Uri.parse(resource.url))
                        .setHttpRequestHeaders(toSingleMap(headerMap))
                        .build();
                if (startOffset != -1 || endOffset != -1) {
                    // A side still at -1 takes the built request's own value, so start 0 with end
                    // 1023 gives position 0 and length 1024, and end -1 keeps the length unset.
                    return withRange(result, startOffset != -1 ? startOffset : result.position, endOffset != -1 ? endOffset : endOffsetOf(result));
                }

                return result;
            } catch (Plugin.Exception e) {
                // Plugin errors, UserException included, pass through unwrapped.
                throw e;
            } catch (Exception e) {
                // Any other exception is wrapped, with its text in the message; one example is a
                // non-Header element in the plugin's header collection.
                throw new Plugin.Exception("Plugin data error: " + e, e);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Accumulates MediaRequest fields; headers maps each name to a list of values, which build
     * flattens into Plugin.Header entries.
     */
    public static class Builder {
        private String uri;
        private String originalUri;
        private String sessionId;
        private Map headers = new HashMap<>();

        public Plugin.MediaRequest build() {
            return new Plugin.MediaRequest(uri, originalUri, PluginUtil.headersToCollection(headers), sessionId);
        }

        public Builder addHeader(String name, String value) {
            if (headers == null) {
                headers = new HashMap<>();
            }
            // A repeated name appends to its list, so duplicate values are kept in call order.
            if (headers.containsKey(name)) {
                ((List) headers.get(name)).add(value);
            } else {
                List values = new ArrayList<>();
                values.add(value);
                headers.put(name, values);
            }
            return this;
        }

        public Builder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder setOriginalUri(String originalUri) {
            this.originalUri = originalUri;
            return this;
        }

        public Builder setUri(String uri) {
            this.uri = uri;
            return this;
        }
    }
}
