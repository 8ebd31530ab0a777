/*
 * Declares the contract between the player and a media plugin, along with the small value types
 * that pass across it. The player builds Resource and MediaRequest objects from its own requests
 * and lets the plugin rewrite a Resource's URL, headers and byte range. It also exchanges chunks,
 * key requests, results and events with the plugin. Plugin failures surface as the nested
 * Exception type, which the fallback helpers in PluginUtil hand back through onError. Resource
 * offsets use -1 for an unset side, and constructors replace a null header collection with an
 * empty one.
 */
package ini.dcm.mediaplayer.ibis.plugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public interface Plugin {

    /**
     * Receives the outcome for a key, identified by the int passed to both callbacks: the response
     * bytes on success, or an error code and message on failure.
     */
    public interface KeyListener {
        void onKeyResponse(int key, byte[] response);

        void onKeyError(int key, int code, String message);
    }

    /**
     * Pairs a key id string with the key bytes; the array is stored as given, not copied.
     */
    class KeyRequest {
        public final String keyId;
        public final byte[] key;

        public KeyRequest(String keyId, byte[] key) {
            this.keyId = keyId;
            this.key = key;
        }
    }


    /**
     * Plugin error that carries an error code (-1 when none is given).
     */
    public static class UserException extends Exception {
        private final int errorCode;

        /**
         * Inside this interface the simple name Exception means the nested Plugin.Exception, so
         * UserException is a Plugin.Exception and is caught by the catch (Plugin.Exception) blocks
         * in PluginUtil.
         */
        public UserException(String details, Throwable cause) {
            this(-1, details, cause);
        }

        public UserException(String details) {
            this(-1, details);
        }

        public UserException(int errorCode, String details) {
            super(details);

            this.errorCode = errorCode;
        }

        public UserException(int errorCode, String details, Throwable cause) {
            super(details, cause);

            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * This exception is used to signal Plugin error.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String details, Throwable cause) {
            super(details, cause);
        }

        public Exception(String details) {
            super(details);
        }
    }

    /**
     * Every throws clause in this interface refers to the nested Plugin.Exception, not
     * java.lang.Exception.
     */
    void openSession() throws Exception;

    void closeSession() throws Exception;

    UUID[] getDrmSchemes();

    final class Header {
        public final String name, value;

        public Header(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * The fields are mutable so a plugin can rewrite the URL, headers and byte range in place;
     * PluginUtil reads startOffset and endOffset as inclusive byte positions, with -1 meaning
     * unset.
     */
    final class Resource {
        public String url;
        public Collection headers;
        public long startOffset, endOffset;

        public Resource(String url, Collection headers, long startOffset, long endOffset) {
            this.url = url;
            // A null header collection becomes an empty list, so later header conversion can
            // iterate it.
            this.headers = headers == null ? PluginUtil.headersToCollection(new HashMap()) : headers;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
        }
    }

    public interface Config {
        boolean isAllowed(String url);

        String rewrite(String url);
    }


    final class TrackId {
        public final int trackIndex;

        public TrackId(int trackIndex) {
            this.trackIndex = trackIndex;
        }
    }

    final class ByteRange {
        public final long start, end;

        public ByteRange(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    final class Chunk {
        public final String id;
        public final byte[] data;
        public String contentType;

        public Chunk(String id, byte[] data, String contentType) {
            this.id = id;
            this.data = data;
            this.contentType = contentType;
            // A null content type is stored as the empty string, so readers of contentType need no
            // null check.
            if (contentType == null) {
                this.contentType = "";
            }
        }
    }

    Chunk resolveChunk(Chunk[] tracks) throws Exception;

    final class Marker {
    }

    Marker filterMarker(Marker marker) throws Exception;

    int readRange(ByteRange[] ranges, long size) throws Exception;

    int fetchData(Status status, TrackId[] tracks, int segment, int count, long extra) throws Exception;

    /**
     * The no-argument form gives 10 retries with enabled false; copy returns a separate instance
     * holding the same two values.
     */
    final class Settings2 {
        public int retryCount;
        public boolean enabled;

        public Settings2() {
            this(10, false);
        }

        public Settings2(int retryCount, boolean enabled) {
            this.retryCount = retryCount;
            this.enabled = enabled;
        }

        public Settings2 copy() {
            return new Settings2(retryCount, enabled);
        }
    }

    void sendEvent(String type, Map payload) throws Exception;

    Marker getMarker();

    void reportEvent(Object data);

    void setKeyListener(KeyListener listener);

    void sendRequest(MediaRequest request) throws Exception;

    /**
     * PluginUtil.sendRequestSafe calls this with a MediaRequest built from the request URIs and
     * headers, plus the name from trackTypeName.
     */
    void sendRequestTo(MediaRequest request, String type) throws Exception;

    /**
     * The fallback helpers in PluginUtil pass caught plugin errors here instead of throwing them.
     */
    void onError(Exception e);

    void onMarker(Marker marker);

    /**
     * Outcome passed to onKeyResult2: the no-argument form is success with code 0 and no message,
     * and the (code, message) form is a failure. cause stays null, because only the private
     * constructor sets it and every public form passes null.
     */
    final class Result {
        public final boolean success;
        public final int code;
        public final String message;
        public final Exception cause;

        public Result() {
            this(true, 0, null);
        }

        public Result(int code, String message) {
            this(false, code, message);
        }

        public Result(boolean success, int code, String message) {
            this(success, code, message, null);
        }

        private Result(boolean success, int code, String message, Exception cause) {
            this.success = success;
            this.code = code;
            this.message = message;
            this.cause = cause;
        }
    }

    void onKeyResult2(int requestId, Result result) throws Exception;

    void handleKeyRequest(int requestId, KeyRequest request, Chunk chunk) throws Exception;

    final class Status {
        public final int code;
        public final String message;

        public Status(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    /**
     * PluginUtil.prepareRequest calls this with the track type name, then normalizes the returned
     * Resource and rebuilds the DataSpec from it.
     */
    Plugin.Resource prepareResourceFor(Plugin.Resource request, String type) throws Exception;

    /**
     * Variant without a track type, used by PluginUtil.loadResource.
     */
    Resource prepareResource(Resource request) throws Exception;

    Plugin.Settings2 applySettings(Plugin.Settings2 settings) throws Exception;

    Config getConfiguration();

    boolean isReady();

    boolean isSupported();

    /**
     * Built through PluginUtil.Builder; the constructor fixes uri, originalUri, headers and
     * sessionId, while the two mutable fields below stay null until assigned.
     */
    final class MediaRequest {
        public final String uri;
        public final String originalUri;
        public final Collection headers;
        public final String sessionId;
        /** The user agent and licence URL that a plugin gives for the request; null when it gives none. */
        public String userAgent;
        public String drmLicenseUrl;

        public MediaRequest(String uri, String originalUri, Collection headers, String sessionId) {
            this.uri = uri;
            this.originalUri = originalUri;
            // Null headers become an empty collection, as in Resource.
            this.headers = headers == null ? PluginUtil.headersToCollection(new HashMap()) : headers;
            this.sessionId = sessionId;
        }
    }
}
