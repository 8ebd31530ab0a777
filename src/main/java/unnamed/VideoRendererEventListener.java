package unnamed;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

/**
 * Listener for video renderer events.
 *
 * <p>All methods have no-op default implementations to allow selective overrides.
 */
public interface VideoRendererEventListener {
  /** Dispatches events to a {@link VideoRendererEventListener}. */
  final class EventDispatcher {
    /**
     * Null exactly when listener is null, because the constructor drops the handler when there is
     * no listener.
     */
    public final Handler handler;
    /**
     * When null, no events are delivered and every notify method does nothing.
     */
    public final VideoRendererEventListener listener;

    /**
     * Creates an instance.
     *
     * @param handler The handler used to dispatch events.
     * @param listener The listener to which events should be dispatched, or null.
     */
    public EventDispatcher(
        Handler handler, VideoRendererEventListener listener) {
      // A handler is required only when there is a listener, so handler and listener are either
      // both set or both null.
      this.handler = listener != null ? Assertions.checkNotNull(handler) : null;
      this.listener = listener;
    }

    /** Invokes {@link VideoRendererEventListener#onVideoEnabled(DecoderCounters)}. */
    public void notifyVideoEnabled(DecoderCounters decoderCounters) {
      if (listener != null) {
        // Events are always posted, never invoked inline, so the listener runs on the handler's
        // thread in the order events were posted.
        handler.post(() -> this.invokeVideoEnabled(decoderCounters));
      }
    }

    /** Invokes {@link VideoRendererEventListener#onVideoDecoderInitialized(String, long, long)}. */
    public void notifyDecoderInitialized(
        String decoderName, long initializedTimestampMs, long initializationDurationMs) {
      if (listener != null) {
        handler.post(
            () -> invokeDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs));
      }
    }

    /**
     * Invokes {@link VideoRendererEventListener#onVideoInputFormatChanged(Format, DecoderReuseEvaluation)}.
     */
    public void notifyInputFormatChanged(
        Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
      if (listener != null) {
        // One post delivers both input-format overloads; see invokeInputFormatChanged.
        handler.post(
            () -> this.invokeInputFormatChanged(format, decoderReuseEvaluation));
      }
    }

    /**
     * Invokes {@link VideoRendererEventListener#onDroppedFrames(int, long)}.
     *
     * @param droppedFrameCount The number of dropped frames.
     * @param elapsedMs The elapsed time in milliseconds.
     */
    public void notifyDroppedFrames(int droppedFrameCount, long elapsedMs) {
      if (listener != null) {
        handler.post(
            () -> this.invokeDroppedFrames(droppedFrameCount, elapsedMs));
      }
    }

    /** Invokes {@link VideoRendererEventListener#onConsecutivelyDroppedFrames(long, long[])}. */
    public void notifyConsecutivelyDroppedFrames(
        long windowDurationMs, long[] consecutiveDropThresholds) {
      if (listener != null) {
        // The threshold array is passed by reference and read only when the post runs, so later
        // writes by the caller are visible to the listener.
        handler.post(
            () ->
                invokeConsecutivelyDroppedFrames(windowDurationMs, consecutiveDropThresholds));
      }
    }

    /** Invokes {@link VideoRendererEventListener#onVideoFrameProcessingOffset(long, int)}. */
    public void notifyFrameProcessingOffset(
        long totalProcessingOffsetUs, int frameCount) {
      if (listener != null) {
        handler.post(
            () ->
                this.invokeFrameProcessingOffset(totalProcessingOffsetUs, frameCount));
      }
    }

    /** Invokes {@link VideoRendererEventListener#onVideoDecodingTimes(long, int, long)}. */
    public void notifyDecodingTimes(long decodeTimeMs, int frameCount, long mediaTimeMs) {
      if (listener != null) {
        handler.post(
            () -> invokeDecodingTimes(decodeTimeMs, frameCount, mediaTimeMs));
      }
    }

    /** Invokes {@link VideoRendererEventListener#onVideoDecoderReleased(String)}. */
    public void notifyDecoderReleased(String decoderName) {
      if (listener != null) {
        handler.post(() -> invokeDecoderReleased(decoderName));
      }
    }

    /** Invokes {@link VideoRendererEventListener#onVideoDisabled(DecoderCounters)}. */
    public void notifyVideoDisabled(DecoderCounters decoderCounters) {
      // The counters are brought up to date before the event is posted.
      decoderCounters.ensureUpdated();
      // The counters were updated above even with no listener; invokeVideoDisabled updates them
      // again before delivery.
      if (listener != null) {
        handler.post(() -> invokeVideoDisabled(decoderCounters));
      }
    }

    /**
     * Invokes {@link VideoRendererEventListener#onRenderedFirstFrame(Object, long)}.
     *
     * @param output The output that rendered the first frame.
     */
    public void notifyRenderedFirstFrame(Object output) {
      // This test is equivalent to checking listener, since handler is non-null exactly when
      // listener is.
      if (handler != null) {
        // The time is read on the calling thread when the frame is reported, not when the post
        // runs; elapsedRealtime counts from boot, including deep sleep.
        long renderTimeMs = SystemClock.elapsedRealtime();
        handler.post(
            () -> this.invokeRenderedFirstFrame(output, renderTimeMs));
      }
    }

    /** Invokes {@link VideoRendererEventListener#onVideoSizeChanged(VideoSize)}. */
    public void notifyVideoSizeChanged(final VideoSize videoSize) {
      if (listener != null) {
        handler.post(() -> invokeVideoSizeChanged(videoSize));
      }
    }

    /** Invokes {@link VideoRendererEventListener#onVideoCodecError}. */
    public void notifyVideoCodecError(Exception error) {
      if (listener != null) {
        handler.post(() -> invokeVideoCodecError(error));
      }
    }

    /** Invokes {@link VideoRendererEventListener#onVideoRenderingStart}. */
    public void notifyRenderingStart() {
      if (listener != null) {
        handler.post(this::invokeRenderingStart);
      }
    }

    /** Invokes {@link VideoRendererEventListener#onVideoProtectionKeyChange(byte[])}. */
    public void notifyProtectionKeyChange(byte[] key) {
      if (listener != null) {
        // The key array is passed by reference, so the listener sees its contents as they are when
        // the post runs.
        handler.post(() -> invokeProtectionKeyChange(key));
      }
    }

    /** Invokes {@link VideoRendererEventListener#onVideoLag(int)}. */
    public void notifyVideoLag(int laggingBlockCount) {
      if (listener != null) {
        handler.post(() -> invokeVideoLag(laggingBlockCount));
      }
    }

    /** Invokes {@link VideoRendererEventListener#onTunneledPlaybackEnabled()}. */
    public void notifyTunneledPlaybackEnabled() {
      if (listener != null) {
        handler.post(this::invokeTunneledPlaybackEnabled);
      }
    }

    // Internal methods

    public final void invokeVideoEnabled(DecoderCounters decoderCounters) {
      // The invoke methods assume a listener is set; the notify methods post them only in that
      // case, so direct callers must check listener first.
      Util.castNonNull(listener).onVideoEnabled(decoderCounters);
    }

    public final void invokeDecoderInitialized(
        String decoderName, long decoderInitializedTimestamp, long decoderInitializationDuration) {
      Util.castNonNull(listener)
          .onVideoDecoderInitialized(
              decoderName, decoderInitializedTimestamp, decoderInitializationDuration);
    }

    public final void invokeInputFormatChanged(
        Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
      // The one-argument overload runs first, then the two-argument one, so a listener that
      // overrides either one receives every format change.
      Util.castNonNull(listener).onVideoInputFormatChanged(format);
      Util.castNonNull(listener).onVideoInputFormatChanged(format, decoderReuseEvaluation);
    }

    public final void invokeDroppedFrames(int count, long elapsedMs) {
      Util.castNonNull(listener).onDroppedFrames(count, elapsedMs);
    }

    public final void invokeConsecutivelyDroppedFrames(
        long windowDurationMs, long[] consecutiveDropThresholds) {
      Util.castNonNull(listener)
          .onConsecutivelyDroppedFrames(windowDurationMs, consecutiveDropThresholds);
    }

    public final void invokeFrameProcessingOffset(long totalOffsetUs, int frameCount) {
      Util.castNonNull(listener)
          .onVideoFrameProcessingOffset(totalOffsetUs, frameCount);
    }

    public final void invokeDecodingTimes(long decodeTimeMs, int frameCount, long mediaTimeMs) {
      Util.castNonNull(listener)
          .onVideoDecodingTimes(decodeTimeMs, frameCount, mediaTimeMs);
    }

    public final void invokeDecoderReleased(String decoderName) {
      Util.castNonNull(listener).onVideoDecoderReleased(decoderName);
    }

    public final void invokeVideoDisabled(DecoderCounters decoderCounters) {
      // A second update runs on the handler thread just before the listener reads the counters;
      // the first ran in notifyVideoDisabled on the caller's thread.
      decoderCounters.ensureUpdated();
      Util.castNonNull(listener).onVideoDisabled(decoderCounters);
    }

    public final void invokeRenderedFirstFrame(Object output, long renderTimeMs) {
      // renderTimeMs is the value captured in notifyRenderedFirstFrame, not the delivery time.
      Util.castNonNull(listener).onRenderedFirstFrame(output, renderTimeMs);
    }

    public final void invokeVideoSizeChanged(VideoSize videoSize) {
      Util.castNonNull(listener).onVideoSizeChanged(videoSize);
    }

    public final void invokeVideoCodecError(Exception videoCodecError) {
      Util.castNonNull(listener).onVideoCodecError(videoCodecError);
    }

    public final void invokeRenderingStart() {
      Util.castNonNull(listener).onVideoRenderingStart();
    }

    public final void invokeProtectionKeyChange(byte[] key) {
      Util.castNonNull(listener).onVideoProtectionKeyChange(key);
    }

    public final void invokeVideoLag(int laggingBlockCount) {
      Util.castNonNull(listener).onVideoLag(laggingBlockCount);
    }

    public final void invokeTunneledPlaybackEnabled() {
      Util.castNonNull(listener).onTunneledPlaybackEnabled();
    }
  }

  /**
   * Called when the renderer is enabled.
   *
   * @param decoderCounters {@link DecoderCounters} that will be updated by the renderer.
   */
  default void onVideoEnabled(DecoderCounters decoderCounters) {}

  /** Called when the input format of the renderer changes. */
  default void onVideoInputFormatChanged(Format format) {}

  /** Called each time a video decoder is initialized. */
  default void onVideoDecoderInitialized(
      String decoderName, long initializedTimestampMs, long initializationDurationMs) {}

  /**
   * Called when the input format of the renderer changes.
   *
   * @param format The new format for the input to the renderer.
   * @param decoderReuseEvaluation The result of the decoder reuse evaluation for this change.
   */
  default void onVideoInputFormatChanged(
      Format format, DecoderReuseEvaluation decoderReuseEvaluation) {}

  /** Called each time dropped frames are reported. */
  default void onDroppedFrames(int count, long elapsedMs) {}

  /** Called when consecutively dropped frames are reported. */
  default void onConsecutivelyDroppedFrames(
      long elapsedMs, long[] consecutiveDropThresholds) {}

  /** Called each time there's a processing offset for video frames. */
  default void onVideoFrameProcessingOffset(
      long totalProcessingOffsetUs, int frameCount) {}

  /** Called with video decoding times. */
  default void onVideoDecodingTimes(long decodeTimeMs, int frameCount, long mediaTime) {}

  /** Called when the first frame is rendered. */
  default void onRenderedFirstFrame(Object output, long renderTimeMs) {}

  /** Called when video rendering starts. */
  default void onVideoRenderingStart() {}

  /** Called when a video decoder is released. */
  default void onVideoDecoderReleased(String decoderName) {}

  /** Called when the renderer is disabled. */
  default void onVideoDisabled(DecoderCounters decoderCounters) {}

  /** Called when the video size changes. */
  default void onVideoSizeChanged(VideoSize videoSize) {}

  /**
   * Called when video frames are lagging.
   *
   * @param laggingBlockCount How many frames are lagging when this event is dispatched.
   */
  default void onVideoLag(int laggingBlockCount) {}

  /**
   * Called when the video protection key changes.
   *
   * @param key The new key.
   */
  default void onVideoProtectionKeyChange(byte[] key) {}

  /** Called when tunneled playback has been enabled. */
  default void onTunneledPlaybackEnabled() {}

  /** Called when a video codec error occurred. */
  default void onVideoCodecError(Exception videoCodecError) {}
}
