/*
 * Builds the first request for a media URL and lets a Plugin, when present, rewrite its URL,
 * headers and byte range. It then runs a FormatSniffer on that request and forwards the outcome to
 * the Callback. buildMediaSource starts the sniffer with this object as its listener, and
 * onSniffed or onError ends the build. Both clear the sniffer field, so cancel releases only a
 * sniffer still in flight.
 */
package ini.dcm.mediaplayer.ibis;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.ibis.plugin.PluginUtil;

import java.util.HashMap;
import java.util.Map;

public class IbisMediaSourceBuilder implements IbisPlayer.MediaSourceBuilder, FormatSniffer.Listener {
    private Callback callback;
    private final Context context;
    private final Map headers;
    private final Handler handler;
    private final Plugin plugin;
    private FormatSniffer sniffer;
    private final String url;

    public void onError(Exception exc) {
        this.sniffer = null;
        reportError(exc);
    }

    public IbisMediaSourceBuilder(Context context, String url, Map map, Callback callback, Handler handler, Plugin plugin) {
        this.context = context;
        this.url = url;
        // A null header map becomes an empty one, so later code never sees null headers.
        this.headers = map == null ? new HashMap() : map;
        this.callback = callback;
        this.handler = handler;
        this.plugin = plugin;
    }

    @Override
    public void onSniffed(String mimeType, SniffedManifest manifest, Plugin.MediaRequest mediaRequest, boolean isManifest) {
        Plugin plugin = this.plugin;
        // The plugin request is sent only for content sniffed as a manifest. A plugin failure goes
        // to the plugin's own onError, and the callback still receives the result.
        if (plugin != null && isManifest) {
            try {
                plugin.sendRequest(mediaRequest);
            } catch (Plugin.Exception e) {
                this.plugin.onError(e);
            }
        }
        Callback callback = this.callback;
        if (callback != null) {
            callback.onMediaSourceBuildDone(mimeType, manifest, mediaRequest);
        }
        this.sniffer = null;
    }

    private void reportError(Exception exc) {
        Callback callback = this.callback;
        if (callback != null) {
            callback.onMediaSourceBuildError(exc);
        }
    }

    @Override
    public void buildMediaSource(IbisPlayer ibisPlayer, DataSource.Factory factory) {
        int startOffset;
        String requestUrl;
        String originalUrl = this.url;
        Map map = this.headers;
        int endOffset = -1;
        // If prepareResource throws, resource keeps the URL and headers built just below and has
        // no range. Offsets of -1 mean unset and are narrowed from long to int.
        if (this.plugin != null) {
            try {
                this.plugin.onMarker(this.plugin.filterMarker(this.plugin.getMarker()));
            } catch (Plugin.Exception e) {
                this.plugin.onError(e);
            }
            Plugin.Resource resource = new Plugin.Resource(this.url, PluginUtil.headersToCollection(this.headers), -1, -1);
            try {
                resource = this.plugin.prepareResource(resource);
                PluginUtil.normalizeResource(resource);
            } catch (Plugin.Exception e2) {
                this.plugin.onError(e2);
            }
            String resourceUrl = resource.url;
            map = PluginUtil.collectionToHeaders(resource.headers);
            int resourceStart = resource.startOffset != -1 ? (int) resource.startOffset : -1;
            endOffset = resource.endOffset != -1 ? (int) resource.endOffset : -1;
            startOffset = resourceStart;
            requestUrl = resourceUrl;
        } else {
            startOffset = -1;
            requestUrl = originalUrl;
        }
        DataSource dataSource = factory.createDataSource();
        DataSpec uriSpec = new DataSpec(Uri.parse(requestUrl));
        DataSpec dataSpec = uriSpec.buildUpon().setHttpMethod(DataSpec.HTTP_METHOD_GET).setUri(uriSpec.uri).setHttpRequestHeaders(PluginUtil.toSingleMap(map)).build();
        // A range is applied only when the plugin set a start or an end. A missing start falls
        // back to the spec's position and a missing end to PluginUtil.endOffsetOf. So start 100
        // with no end becomes withRange(spec, 100, endOffsetOf(spec)).
        DataSpec rangedSpec = (startOffset == -1 && endOffset == -1) ? dataSpec : PluginUtil.withRange(dataSpec, startOffset != -1 ? startOffset : dataSpec.position, endOffset != -1 ? endOffset : PluginUtil.endOffsetOf(dataSpec));
        this.sniffer = new FormatSniffer(this.context, dataSource, rangedSpec);
        this.sniffer.start(this, this.handler);
    }

    @Override
    public void cancel() {
        // Does nothing once a build has finished, because onSniffed and onError clear the field.
        FormatSniffer formatSniffer = this.sniffer;
        if (formatSniffer != null) {
            formatSniffer.release();
            this.sniffer = null;
        }
    }
}
