/*
 * Declares one listener type that joins several ExoPlayer callback interfaces with its own hooks
 * for attaching to a player and Looper, readiness, metadata, track updates and release, plus audio
 * and video decoder, format, rendering and error events. It holds declarations only, so an
 * implementer supplies all of these alongside the methods inherited from the extended interfaces.
 */
package unnamed;

import android.os.Looper;

import com.google.android.exoplayer2.i0;

import java.util.List;

public interface AnalyticsPlayerListener
    extends i0.d,
        com.google.android.exoplayer2.source.s,
        com.google.android.exoplayer2.upstream.c.a_2,
        com.google.android.exoplayer2.drm.e {
  void onPlayerReady();

  void attachPlayer(i0 player, Looper looper);

  public void onMetadata(PlaybackMetadata metadata);

  void onTracksUpdated(List audio, com.google.android.exoplayer2.source.r.b tracks);

  void release();

  void onAudioCodecError(Exception audioCodecError);

  void onAudioDecoderInitialized(
      String decoderName, long initializedTimestampMs, long initializationDurationMs);

  void onAudioDecoderReleased(String decoderName);

  void onAudioDisabled(DecoderStats audioDecoderCounters);

  void onAudioEnabled(DecoderStats audioDecoderCounters);

  void onAudioInputFormatChanged(
      com.google.android.exoplayer2.t audioFormat,
      DecoderReuseInfo audioDecoderReuseEvaluation);

  void onAudioPositionAdvancing(long eventTimeMs);

  void onAudioSinkError(Exception audioSinkError);

  void onAudioUnderrun(
      int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);

  void onDroppedFrames(int count, long elapsedMs);

  void onRenderedFirstFrame(
      Object output, long renderTimeMs);

  void onVideoCodecError(Exception videoCodecError);

  void onVideoDecoderInitialized(
      String decoderName, long initializedTimestampMs, long initializationDurationMs);

  void onVideoDecoderReleased(String decoderName);

  void onVideoDisabled(DecoderStats videoDecoderCounters);

  void onVideoEnabled(DecoderStats videoDecoderCounters);

  /**
   * Its offset parameter is named in microseconds and comes with a frame count, while the other
   * timing parameters here are named in milliseconds.
   */
  void onVideoFrameProcessingOffset(
      long totalProcessingOffsetUs, int frameCount);

  void onVideoInputFormatChanged(
      com.google.android.exoplayer2.t videoFormat,
      DecoderReuseInfo videoDecoderReuseEvaluation);
}
