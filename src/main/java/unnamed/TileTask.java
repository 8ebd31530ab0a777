package unnamed;

import android.graphics.Bitmap;

/**
 * A request to decode one tile. Its tag is its priority (1, the base tile, goes to the
 * high-priority pool and before others); tasks of one priority run in the order they were made.
 */
public abstract class TileTask extends Task2 {
    /** Hands a decoded bitmap back to the pool it came from. */
    public interface TileTaskCallback {
        void release();
    }

    public static final class Params {
        public final boolean highPriority;

        public Params(boolean highPriority) {
            this.highPriority = highPriority;
        }
    }

    private final int priority;
    private final long sequence;
    private final Tile tile;
    private final Params params;

    public TileTask(int tag, long sequence, Tile tile) {
        this.priority = tag;
        this.sequence = sequence;
        this.tile = tile;
        this.params = new Params(tile.isBase);
    }

    /** Receives the decoded bitmap; callback.release() must be called once it is no longer needed. */
    public abstract void decode(Bitmap bitmap, TileTaskCallback callback);

    public abstract void fail(Throwable e);

    @Override
    public void onError(Throwable e) {
        fail(e);
    }

    public int getPriority() {
        return priority;
    }

    public long getSequence() {
        return sequence;
    }

    public Tile getTile() {
        return tile;
    }

    public Params getParams() {
        return params;
    }
}
