package unnamed;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.m0;
import com.google.android.exoplayer2.source.i0;

/**
 * Base renderer that holds a listener and an allocator between init and reset.
 */
public abstract class SampleRenderer {

  /** A listener for {@link SampleRenderer} events. */
  public interface Listener {
    void onError(m0 error);

    void onRendererEnded();
  }

  /**
   * Null before init and after reset; notifyCompleted and notifyError then do nothing.
   */
  public Listener listener;
  public com.google.android.exoplayer2.upstream.c allocator;

  /** Sets the listener and the allocator. */
  public void init(Listener listener, com.google.android.exoplayer2.upstream.c allocator) {
    this.listener = listener;
    this.allocator = allocator;
  }

  public abstract void enableStreams(
          i0 stream,
          boolean[] bufferInPlace);

  public abstract void handleMessage(Object message);

  /** Clears the listener and the allocator. */
  public void reset() {
    // Clears both references; a later init sets them again.
    listener = null;
    allocator = null;
  }

  public abstract boolean isEnded();

  public abstract com.google.android.exoplayer2.n0.a_2 getCapabilities();

  public abstract SelectionResult selectTracks(
      com.google.android.exoplayer2.n0[] enableRenderersWithNotSelectedTracks,
      i0 tracks,
      com.google.android.exoplayer2.source.r.b isForcedFullTracks,
      com.google.android.exoplayer2.u0 currentPositionUs)
      throws ExoPlaybackException;

  /** Returns the allocator set in {@link #init}. */
  public final com.google.android.exoplayer2.upstream.c getAllocator() {
    return (com.google.android.exoplayer2.upstream.c) com.google.android.exoplayer2.util.b.b(allocator);
  }

  /** Notifies the listener, if any. */
  public final void notifyCompleted() {
    if (listener != null) {
      listener.onRendererEnded();
    }
  }

  /**
   * Reports an error to the listener, if any.
   *
   * @param error The occurred error.
   */
  public final void notifyError(m0 error) {
    if (listener != null) {
      listener.onError(error);
    }
  }
}
