/*
 * Fetches the start of a media resource on an ExoPlayer Loader thread and guesses its format from
 * the bytes. ManifestLoadable reads up to 4096 bytes, resolves the plugin request and keeps the
 * best-scoring Sniffer result. When that result is a manifest, it also caches the rest of the
 * stream, capped at 10 MiB. LoadCallback then hands the MIME type, manifest and plugin request to
 * the Listener, or reports the error once its retries run out. The callback itself calls release
 * when loading ends.
 */
package ini.dcm.mediaplayer.ibis;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.util.Util;

import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.ibis.plugin.PluginUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FormatSniffer {
    private final Context context;
    private final DataSource dataSource;
    private final DataSpec dataSpec;
    private Listener listener;
    private Plugin.MediaRequest plugin;
    /**
     * This list is shared by all instances and is scanned in list order by ManifestLoadable.load.
     */
    static List<Sniffer> sniffers = new ArrayList<>();
    private Loader loader;
    /**
     * Written by ManifestLoadable.load on the loader thread and read in onLoadCompleted. It is
     * null unless the best match was a manifest and the full read succeeded.
     */
    private byte[] manifestBytes;
    private SniffResult result;
    private boolean released;

    public interface Listener {
        void onError(Exception exception);

        /**
         * mimeType is null and isManifest is false when no sniffer matched; manifest is null
         * unless the manifest bytes were cached.
         */
        void onSniffed(String mimeType, SniffedManifest manifest, Plugin.MediaRequest mediaRequest, boolean isManifest);
    }

    public static class SmoothStreamingSniffer implements Sniffer {
        private SmoothStreamingSniffer() {
        }

        @Override
        public SniffResult sniff(byte[] data, int length) {
            float score = score(data, length);
            if (score > 0.0f) {
                return new SniffResult("application/vnd.ms-sstr+xml", score, true);
            }
            return null;
        }

        /**
         * Needs at least 22 bytes read. It decodes the whole array, not just the first length bytes,
         * once as UTF-8 and once as UTF-16, so either encoding of the root name matches. A
         * decoding failure scores 0.
         */
        private float score(byte[] data, int length) {
            if (length < 0) {
                return 0.0f;
            }
            try {
                if (length >= 22) {
                    if (new String(data, "UTF-8").contains("SmoothStreamingMedia")) {
                        return 0.5f;
                    }
                    if (new String(data, "UTF-16").contains("SmoothStreamingMedia")) {
                        return 0.5f;
                    } else {
                        return 0.0f;
                    }
                }
                return 0.0f;
            } catch (Exception e) {
                return 0.0f;
            }
        }
    }

    public static class DashSniffer implements Sniffer {
        private DashSniffer() {
        }

        @Override
        public SniffResult sniff(byte[] data, int length) {
            float score = score(data, length);
            if (score > 0.0f) {
                return new SniffResult("application/dash+xml", score, true);
            }
            return null;
        }

        /**
         * Needs at least 4 bytes and decodes the whole buffer with the platform charset. A root
         * '<MPD' matches directly, and a prefixed root such as '<mpd:MPD' matches through ':MPD'
         * once the text holds a '<'.
         */
        private float score(byte[] data, int length) {
            if (length < 4) {
                return 0.0f;
            }
            String text = new String(data);
            if (text.contains("<MPD")) {
                return 0.5f;
            }
            return !text.contains("<") ? 0.0f : text.contains(":MPD") ? 0.5f : 0.0f;
        }
    }

    public static class HlsSniffer implements Sniffer {
        private HlsSniffer() {
        }

        @Override
        public SniffResult sniff(byte[] data, int length) {
            float score = score(data, length);
            if (score > 0.0f) {
                return new SniffResult("application/vnd.apple.mpegurl", score, true);
            }
            return null;
        }

        /**
         * Needs at least 7 bytes, the length of '#EXTM3U'. Either that header or an '#EXTINF' tag
         * anywhere in the decoded buffer gives 0.5.
         */
        public float score(byte[] data, int length) {
            if (length < 7) {
                return 0.0f;
            }
            String trim = new String(data).trim();
            return trim.contains("#EXTM3U") ? 0.5f : trim.contains("#EXTINF") ? 0.5f : 0.0f;
        }
    }

    public interface Sniffer {
        SniffResult sniff(byte[] data, int length);
    }

    public static class SniffResult {
        public final boolean isManifest;
        public final String mimeType;
        public final float score;

        public SniffResult(String mimeType, float score, boolean isManifest) {
            this.mimeType = mimeType;
            this.score = score;
            this.isManifest = isManifest;
        }
    }

    static {
        sniffers.add(new SmoothStreamingSniffer());
        sniffers.add(new DashSniffer());
        sniffers.add(new HlsSniffer());
    }

    /**
     * Synchronized so that a start runnable still queued on the handler sees released and never
     * starts a released loader.
     */
    public synchronized void release() {
        released = true;
        Loader loader = this.loader;
        if (loader != null) {
            loader.release();
        }
    }

    public void start(Listener listener, Handler handler) {
        this.listener = listener;
        final Loader loader = new Loader("Loader:FormatSniff");
        this.loader = loader;
        final ManifestLoadable manifestLoadable = new ManifestLoadable(this.dataSpec);
        // Without a handler, loading starts on the calling thread at once; with one, the start is
        // deferred to the handler's thread.
        if (handler == null) {
            loader.startLoading(manifestLoadable, new LoadCallback(3), 3);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A release before this runs has shut the loader down; starting it would throw.
                    synchronized (FormatSniffer.this) {
                        if (!released) {
                            FormatSniffer.this.loader.startLoading(manifestLoadable, new LoadCallback(3), 3);
                        }
                    }
                }
            });
        }
    }

    public class LoadCallback implements Loader.Callback {
        private int errorCount = 0;
        private final int maxRetries;

        @Override
        public void onLoadCanceled(Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
        }

        public LoadCallback(int maxRetries) {
            this.maxRetries = maxRetries;
        }

        @Override
        public void onLoadCompleted(Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs) {
            // Calls the outer FormatSniffer.release, which marks it released and shuts its loader
            // down before the listener runs.
            release();
            String mimeType = null;
            SniffedManifest manifest = null;
            if (FormatSniffer.this.manifestBytes != null) {
                // The URI passed on is the plugin's URI when it is non-empty, otherwise the data
                // source's current URI, falling back to the requested one.
                Uri uri = ((FormatSniffer.this.plugin == null || TextUtils.isEmpty(FormatSniffer.this.plugin.uri)) ? FormatSniffer.this.dataSource.getUri() != null ? FormatSniffer.this.dataSource.getUri() : FormatSniffer.this.dataSpec.uri : Uri.parse(FormatSniffer.this.plugin.uri));
                manifest = new SniffedManifest(FormatSniffer.this.manifestBytes, FormatSniffer.this.dataSpec.uri, uri, FormatSniffer.this.dataSource.getResponseHeaders(), FormatSniffer.this.plugin.drmLicenseUrl, elapsedRealtimeMs, loadDurationMs, FormatSniffer.this.dataSource, FormatSniffer.this.dataSpec);
            }
            Listener listener = FormatSniffer.this.listener;
            if (FormatSniffer.this.result != null) {
                mimeType = FormatSniffer.this.result.mimeType;
            }
            listener.onSniffed(mimeType, manifest, FormatSniffer.this.plugin, FormatSniffer.this.result != null && FormatSniffer.this.result.isManifest);
        }

        @Override
        public Loader.LoadErrorAction onLoadError(Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int i) {
            int previousErrors = this.errorCount;
            this.errorCount = previousErrors + 1;
            if (previousErrors >= this.maxRetries) {
                release();
                FormatSniffer.this.listener.onError(error);
                return Loader.DONT_RETRY;
            }
            return Loader.RETRY;
        }
    }

    public class ManifestLoadable implements Loader.Loadable {
        final DataSpec dataSpec;
        boolean cancelled = false;

        @Override
        public void cancelLoad() {
            this.cancelled = true;
        }

        public ManifestLoadable(DataSpec dataSpec) {
            this.dataSpec = dataSpec;
        }

        @Override
        public void load() throws IOException {
            int length = 0;
            int read = 0;
            DataSourceInputStream inputStream;
            inputStream = new DataSourceInputStream(FormatSniffer.this.dataSource, this.dataSpec);
            try {
                inputStream.open();
                // This runs after open because the data source's URI and response headers are only
                // available once it is open.
                FormatSniffer.this.resolvePlugin();
                // Read the first 4096 bytes for format detection
                byte[] buffer = new byte[4098];
                // Fills the buffer until it holds 4096 bytes or the stream ends. Unread bytes stay
                // zero, and sniffers see them too because they decode the whole array.
                while (length < 4096 && (read = inputStream.read(buffer, length, 4096 - length)) >= 0) {
                    length += read;
                }
                SniffResult sniffResult = null;
                for (Sniffer sniffer : FormatSniffer.sniffers) {
                    SniffResult sniff = sniffer.sniff(buffer, length);
                    // A sniffer returning null is skipped, and a later result replaces the best
                    // one only with a strictly higher score.
                    if (sniff != null && (sniffResult == null || sniff.score > sniffResult.score)) {
                        sniffResult = sniff;
                    }
                }
                if (sniffResult != null && sniffResult.isManifest) {
                    try {
                        // Continues the same stream after the sniffed prefix, so the cached bytes
                        // are the whole body. A failure such as the size cap only logs, and the
                        // result is still reported without manifest bytes.
                        FormatSniffer.this.manifestBytes = FormatSniffer.this.readCapped(buffer, length, inputStream);
                    } catch (IOException unused) {
                        MediaLog.warn("Ibis.FormatSniffer", "failed to cache the manifest");
                    }
                }
                FormatSniffer.this.result = sniffResult;
            } finally {
                inputStream.close();
            }
        }
    }

    public FormatSniffer(Context context, DataSource dataSource, DataSpec dataSpec) {
        this.context = context;
        this.dataSource = dataSource;
        this.dataSpec = dataSpec;
    }

    /**
     * Starts the output with the first length bytes, then reuses buffer as scratch for the rest of
     * the stream. The size is checked after each write, so 10485760 bytes in total are accepted
     * and one more byte throws.
     */
    private byte[] readCapped(byte[] buffer, int length, InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(buffer, 0, length);
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    return byteArrayOutputStream.toByteArray();
                }
                byteArrayOutputStream.write(buffer, 0, read);
                // 10 MiB limit
                if (byteArrayOutputStream.size() > 10485760) {
                    throw new IOException("max cache size");
                }
            }
        } finally {
            Util.closeQuietly(byteArrayOutputStream);
        }
    }

    /**
     * Builds the plugin request from four inputs: the requested URI, the data source's current URI
     * (or the requested one when unknown), the response headers, and a host address resolved for
     * that URI.
     */
    private void resolvePlugin() {
        Uri uri = this.dataSource.getUri() != null ? this.dataSource.getUri() : this.dataSpec.uri;
        this.plugin = PluginUtil.buildRequest(this.dataSpec.uri, uri, this.dataSource.getResponseHeaders(), PluginUtil.resolveHostAddress(uri));
    }
}
