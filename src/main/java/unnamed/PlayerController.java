/*
 * Turns player control calls into tasks handed to the callback: seek, close, write and flush each
 * pass a StreamSource to listener.onAvailable, and the player action runs only when that source's
 * next() is first called, after which next() returns the sink's next stream. setVolume and
 * attachSource act on the player at once. Failures in seek and write reach the sink and close the
 * player.
 */
package unnamed;

import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class PlayerController implements PlayerControls {

  public final Player.Callback listener;

  public final PlayerSink sink;

  public final Player player;

  public PlayerController(Player.Callback listener, Listener playerListener,
                  Player player) {
    // The same GuardedCallback instance is the one the PlayerSink reports to.
    this.listener = new GuardedCallback(Preconditions.checkNotNull(listener, "listener"));
    this.sink = new PlayerSink(this.listener, playerListener);
    player.setSink(sink);
    this.player = player;
  }

  @Override
  public void seek(int seconds) {
    listener.onAvailable(new RunOnceStream(new Runnable() {
      @Override
      public void run() {
        // A seek queued before close is skipped once the player has closed.
        if (player.isClosed()) {
          return;
        }
        try {
          player.seek(seconds);
        } catch (Throwable e) { // Catch everything so the sink observes it.
          sink.deliverError(e);
          player.close();
        }
      }
    }));
  }

  @Override
  public void close() {
    // Marks the player to close once done right away, then queues a task that closes it when its
    // stream is first pulled.
    player.closeWhenDone();
    listener.onAvailable(new RunOnceStream(new Runnable() {
      @Override
      public void run() {
        player.close();
      }
    }));
  }

  @Override
  public void setVolume(int volume) {
    player.setVolume(volume);
  }

  @Override
  public void write(final DataBuffer data) {
    listener.onAvailable(new CloseableTask(new Runnable() {
      @Override
      public void run() {
        try {
          player.write(data);
        } catch (Throwable e) { // Catch everything so the sink observes it.
          sink.deliverError(e);
          player.close();
        }
      }
    }, new Closeable() {
      @Override
      public void close() {
        // Closing the task releases the data buffer whether or not the write ran.
        data.close();
      }
    }));
  }

  @Override
  public void flush() {
    listener.onAvailable(new RunOnceStream(new Runnable() {
      @Override
      public void run() {
        player.flush();
      }
    }));
  }

  @Override
  public void attachSource(Decoder source) {
    player.attachSource(source);
  }

  public interface Listener extends PlayerSink.Listener { }

  /**
   * Runs the inner Runnable at most once, on the first call to next().
   */
  private class RunOnceStream implements StreamLoader.StreamSource {

    boolean ran = false;
    final Runnable action;

    RunOnceStream(Runnable action) {
      this.action = action;
    }

    private void runOnce() {
      // ran is set only after action.run() returns, so an action that throws runs again on the
      // next call.
      if (!ran) {
        action.run();
        ran = true;
      }
    }

    @Override
    public InputStream next() {
      runOnce();
      return sink.nextStream();
    }
  }

  /**
   * Like RunOnceStream but also closes a Closeable.
   */
  private class CloseableTask extends
      RunOnceStream implements Closeable {

    private final Closeable resource;

    CloseableTask(Runnable runnable, Closeable resource) {
      super(runnable);
      this.resource = resource;
    }

    @Override
    public void close() throws IOException {
      resource.close();
    }
  }
}
