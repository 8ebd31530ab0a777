/*
 * Implements AnalyticsPlayerListener with every callback left empty, so it can be passed where a
 * listener is required but nothing should be gathered. No state is kept: the constructor discards
 * its clock, attachPlayer holds no reference to the player or looper, and release has nothing to
 * free. Calls may arrive in any order and any number of times without effect.
 */
package unnamed;

import android.os.Looper;

import com.google.android.exoplayer2.i0;

import java.util.List;

public class NoOpAnalyticsListener implements AnalyticsPlayerListener{

    /**
     * The clock argument is neither stored nor read, so null is accepted here.
     */
    public NoOpAnalyticsListener(com.google.android.exoplayer2.util.g_2 clock){
        //Do nothing
    };

    @Override
    public void attachPlayer(i0 player, Looper looper) {
        //Do nothing
    }

    @Override
    public void release() {
        //Do nothing
    }

    @Override
    public void onAudioEnabled(final DecoderStats decoderCounters) {
        //Do nothing
    }

    @Override
    public void onAudioInputFormatChanged(
            final com.google.android.exoplayer2.t format, final DecoderReuseInfo decoderReuseEvaluation) {
        //Do nothing
    }

    @Override
    public void onAudioCodecError(final Exception e) {
        //Do nothing
    }

    @Override
    public void onAudioDecoderInitialized(
            final String decoderName, final long initializedTimestampMs, final long initializationDurationMs) {
        //Do nothing
    }

    @Override
    public void onAudioDisabled(final DecoderStats decoderCounters) {
        //Do nothing
    }

    @Override
    public void onAudioPositionAdvancing(final long playoutStartSystemTimeMs) {
        //Do nothing
    }

    @Override
    public void onAudioUnderrun(
            final int bufferSize, final long bufferSizeMs, final long elapsedSinceLastFeedMs) {
        //Do nothing
    }

    @Override
    public void onRenderedFirstFrame(final Object output, final long renderTimeMs) {
        //Do nothing
    }

    @Override
    public void onVideoCodecError(final Exception e) {
        //Do nothing
    }

    @Override
    public void onVideoDecoderInitialized(
            final String decoderName, final long initializedTimestampMs, final long initializationDurationMs) {
        //Do nothing
    }

    @Override
    public void onVideoInputFormatChanged(
            final com.google.android.exoplayer2.t format, final DecoderReuseInfo decoderReuseEvaluation) {
        //Do nothing
    }

    /**
     * Dropped-frame counts are not summed, so repeated calls have no cumulative effect.
     */
    @Override
    public void onDroppedFrames(final int count, final long elapsedMs) {
        //Do nothing
    }

    @Override
    public void onTracksUpdated(
            final List rendererName,
            final com.google.android.exoplayer2.source.r.b mediaPeriodId) {
        //Do nothing
    }

    @Override
    public void onAudioSinkError(final Exception e) {
        //Do nothing
    }

    @Override
    public void onVideoDisabled(final DecoderStats counters) {
        //Do nothing
    }

    @Override
    public void onVideoFrameProcessingOffset(final long l, final int i) {
        //Do nothing
    }

    @Override
    public void onMetadata(final PlayerMetadata metadata) {
        //Do nothing
    }

    @Override
    public void onPlayerReady() {
        //Do nothing
    }

    /**
     * Bandwidth samples are not averaged or stored.
     */
    @Override
    public void onBandwidthSample(final int elapsedMs, final long bytes, final long bitrate) {
        //Do nothing
    }

    @Override
    public void onVideoDecoderReleased(String decoderName) {
        //Do nothing
    }

    @Override
    public void onAudioDecoderReleased(String decoderName) {
        //Do nothing
    }

    @Override
    public void onVideoEnabled(DecoderStats decoderCounters) {
        //Do nothing
    }

}
