package ini.dcm.mediaplayer.plugin;

import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.IOException;

/**
 * The cast to ParsingLoadable in both callbacks assumes every loadable passed in is of that type; any other type
 * throws ClassCastException.
 */
abstract class LoadEventHandler implements Loader.Callback {
    protected final Logger2 logger;
    protected final String tag;

    @Override
    public void onLoadCanceled(Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
        handleLoadCanceled((ParsingLoadable) loadable, elapsedRealtimeMs, loadDurationMs, released);
    }

    @Override
    public Loader.LoadErrorAction onLoadError(Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
        return handleLoadError((ParsingLoadable) loadable, elapsedRealtimeMs, loadDurationMs, error, errorCount);
    }

    public LoadEventHandler(Logger2 logger, String tag) {
        this.logger = logger;
        this.tag = tag;
    }

    /**
     * Final, so subclasses cannot change cancel handling, which only logs the tag.
     */
    public final void handleLoadCanceled(ParsingLoadable loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
        logger.info(tag);
    }

    /**
     * The default logs under tag and returns Loader.DONT_RETRY for every errorCount.
     */
    public Loader.LoadErrorAction handleLoadError(ParsingLoadable loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
        logger.error(tag, error);
        return Loader.DONT_RETRY;
    }
}
