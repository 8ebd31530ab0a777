/*
 * Estimates download bandwidth from ExoPlayer transfer callbacks and reports it through the
 * BandwidthMeter interface. onTransferStart, onBytesTransferred and onTransferEnd share one byte
 * counter and one start time across overlapping transfers, and each end turns them into a single
 * bits-per-second sample weighted by the square root of its bytes. A sliding-window median becomes
 * the estimate once enough time or data has been seen in total, and the window's sample data is
 * then copied for getSamples. Every method that touches this shared state holds the instance lock.
 */
package ini.dcm.mediaplayer.ibis;

import android.os.Handler;

import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Clock;

import java.util.ArrayList;
import java.util.List;

public final class PausableDownload implements BandwidthMeter, TransferListener {
    /**
     * Bytes counted since the last onTransferEnd, pooled across all active transfers and reset to
     * 0 at each end.
     */
    private long bytesTransferred;
    private int activeTransfers;
    /**
     * Start of the current measuring interval; set when the first transfer begins and moved to
     * each end time while other transfers remain active.
     */
    private long transferStartTimeMs;

    /**
     * Running totals that are never reset; once either passes its threshold in onTransferEnd,
     * every later sample updates the estimate.
     */
    private long totalElapsedMs;
    private long totalBytes;

    public static final class Sample {

        public long bytes, elapsedMs;

        public Sample(long bytes, long elapsedMs) {
            this.bytes = bytes;
            this.elapsedMs = elapsedMs;
        }
    }

    private final Handler eventHandler;
    private final BandwidthMeter.EventListener listener;
    private final SlidingPercentile slidingWindow;
    private final Clock clock;

    private long bitrateEstimate;
    /**
     * Copy of the window's sample data taken at the last estimate update; empty until the first
     * update.
     */
    private List<Sample> samples;

    /**
     * Creates a new listener.
     *
     * @param eventHandler           A handler for reporting events, or null.
     * @param eventListener          A listener of events, or null.
     * @param initialBitrateEstimate The initial bitrate estimate in bits per second.
     * @param maxWeight              The maximum weight for the sliding window.
     * @param clock                  The {@link Clock} to use.
     */
    private PausableDownload(Handler eventHandler, BandwidthMeter.EventListener eventListener, long initialBitrateEstimate, int maxWeight, Clock clock) {
        this.eventHandler = eventHandler;
        this.listener = eventListener;
        slidingWindow = new SlidingPercentile(maxWeight);
        this.clock = clock;
        bitrateEstimate = initialBitrateEstimate;
        samples = new ArrayList<>();
    }

    @Override
    public void addEventListener(Handler handler, BandwidthMeter.EventListener eventListener) {
        // not supported.
    }

    @Override
    public void removeEventListener(BandwidthMeter.EventListener eventListener) {
        // not supported.
    }

    @Override
    public TransferListener getTransferListener() {
        // not supported.
        return null;
    }

    @Override
    public synchronized void onTransferStart(DataSource dataSpec, DataSpec dataSource, boolean isNetwork) {
        // Only the first of overlapping transfers opens the interval; later starts share it.
        if (activeTransfers == 0) {
            transferStartTimeMs = clock.elapsedRealtime();
        }
        activeTransfers++;
    }

    @Override
    public void onTransferInitializing(DataSource dataSpec, DataSpec dataSource, boolean isNetwork) {
        // not supported
    }

    @Override
    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }

    @Override
    public synchronized void onBytesTransferred(DataSource dataSpec, DataSpec dataSource, boolean isNetwork, int bytesTransferred) {
        this.bytesTransferred += bytesTransferred;
    }

    @Override
    public synchronized void onTransferEnd(DataSource dataSpec, DataSpec dataSource, boolean isNetwork) {
        com.google.android.exoplayer2.util.b.b(activeTransfers > 0);
        long nowMs = clock.elapsedRealtime();
        // Interval since the first start or the previous end, narrowed to int.
        int elapsedMs = (int) (nowMs - transferStartTimeMs);
        totalElapsedMs += elapsedMs;
        totalBytes += bytesTransferred;
        // A zero-length interval still adds to the totals but yields no sample, which keeps the
        // division below from dividing by zero.
        if (elapsedMs > 0) {
            // The division is done in long arithmetic before widening to float, so fractions are
            // dropped: 100000 bytes in 400 ms gives 100000 * 8000 / 400 = 2000000 bps.
            float bitsPerSecond = bytesTransferred * 8000 / (long) elapsedMs;
            Sample sample = new Sample(bytesTransferred, elapsedMs);
            // The weight is the square root of the bytes, so that 100000-byte sample weighs 316
            // against the window's maximum weight.
            slidingWindow.addSample((int) Math.sqrt(bytesTransferred), bitsPerSecond, sample);
            // Until 2000 ms or 512 KiB have been seen in total, the estimate keeps its initial
            // value; after that it follows the window median.
            if (totalElapsedMs >= 2000 || totalBytes >= 512 * 1024) {
                float bitrateEstimateFloat = slidingWindow.getPercentile(0.5f);
                bitrateEstimate = (long) bitrateEstimateFloat;
                samples.clear();
                samples.addAll(slidingWindow.getSampleData());
            }
        }
        // The listener hears about every end, including ones that produced no sample, together
        // with the current estimate.
        notifyListener(elapsedMs, bytesTransferred, bitrateEstimate);
        // While transfers are still open, the next sample is measured from this moment, because
        // the bytes counted so far have just been used.
        if (--activeTransfers > 0) {
            transferStartTimeMs = nowMs;
        }
        bytesTransferred = 0;
    }

    private void notifyListener(final int elapsedMs, final long bytesTransferred, final long bitrateEstimate) {
        // Events are delivered only when both a handler and a listener exist; delivery runs later
        // on the handler's thread using the values captured here.
        if (eventHandler == null || listener == null) {
            return;
        }
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBandwidthSample(elapsedMs, bytesTransferred, bitrateEstimate);
            }
        });
    }

    /**
     * Returns the last {@link Sample}s
     * @return samples
     */
    public synchronized Sample[] getSamples() {
        // Returns a new array, so callers cannot change the stored list through it.
        return samples.toArray(new Sample[samples.size()]);
    }

    /**
     * Returns the total bytes downloaded.
     * @return byte-count
     */
    public synchronized long getTotalBytes() {
        return totalBytes;
    }

    /**
     * Builder for PausableDownload
     */
    public static final class Builder {

        private Handler handler;
        private BandwidthMeter.EventListener listener;
        private long initialBitrateEstimate;
        private int maxWeight;
        private Clock clock;

        /**
         * Constructs the builder
         */
        public Builder() {
            // Defaults are an 800000 bps estimate, a window weight of 2000 and the default clock.
            initialBitrateEstimate = 800000;
            maxWeight = 2000;
            clock = Clock.DEFAULT;
        }


        /**
         * Set the initial bitrate estimate.
         * @param initialBitrateEstimate default bitrate (bps)
         * @return this builder
         */
        public Builder setInitialBitrateEstimate(long initialBitrateEstimate) {
            this.initialBitrateEstimate = initialBitrateEstimate;
            return this;
        }

        /**
         * Constructs the listener.
         * @return PausableDownload
         */
        public PausableDownload build() {
            return new PausableDownload(handler, listener, initialBitrateEstimate, maxWeight, clock);
        }
    }

}
