/*
 * Totals running time across pause/resume segments on the elapsed-realtime clock, where
 * segmentStart 0 means paused; only closed segments count, so 2500 ms running then pause() reads
 * as 2 seconds.
 */
package ini.dcm.mediaplayer.ibis;

import android.os.SystemClock;

class PausableClock {

    private long segmentStart = 0;
    private long accumulatedMs = 0;

    public PausableClock() {
    }

    public int getElapsedSeconds() {
        return (int) (accumulatedMs / 1000);
    }

    public void pause() {
        if (segmentStart != 0) {
            accumulatedMs += SystemClock.elapsedRealtime() - segmentStart;
            segmentStart = 0;
        }
    }

    public void resume() {
        if (segmentStart == 0) {
            segmentStart = SystemClock.elapsedRealtime();
        }
    }
}
