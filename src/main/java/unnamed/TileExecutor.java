package unnamed;

import java.util.concurrent.Executor;

/**
 * Runs tile work on the renderer's thread (BookView hands its runOnRenderThread).
 */
public interface TileExecutor extends Executor {
}
