package ini.dcm.mediaplayer.plugin;

import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.x;

import java.io.IOException;

/**
 * The cast to x in both callbacks assumes every loadable passed in is of that type; any other type
 * throws ClassCastException.
 */
abstract class LoadEventHandler implements Loader.b {
    protected final Logger2 logger;
    protected final String tag;

    @Override
    public void onLoadCanceled(Loader.e loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
        handleLoadCanceled((x) loadable, elapsedRealtimeMs, loadDurationMs, released);
    }

    @Override
    public Loader.c onLoadError(Loader.e loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
        return handleLoadError((x) loadable, elapsedRealtimeMs, loadDurationMs, error, errorCount);
    }

    public LoadEventHandler(Logger2 logger, String tag) {
        this.logger = logger;
        this.tag = tag;
    }

    /**
     * Final, so subclasses cannot change cancel handling, which only logs the tag.
     */
    public final void handleLoadCanceled(x loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
        logger.info(tag);
    }

    /**
     * The default logs under tag and returns Loader.f for every errorCount.
     */
    public Loader.c handleLoadError(x loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
        logger.error(tag, error);
        return Loader.f;
    }
}
