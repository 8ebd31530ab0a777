/*
 * Measures one wall-clock interval in milliseconds, with -1 in both fields meaning "not set";
 * callers start, then stop, then read getElapsed.
 */
package ini.dcm.mediaplayer.ibis;

class ElapsedTimer {
    private long startTime;
    private long stopTime;

    public ElapsedTimer() {
        reset();
    }

    public boolean isStarted() {
        return startTime != -1;
    }

    public boolean isStopped() {
        // Also requires a start time, so stop() without start() still reads as not stopped and
        // getElapsed stays -1.
        return (startTime != -1 && stopTime != -1);
    }

    public long getStartTime() {
        return startTime;
    }

    public long getElapsed() {
        if (isStopped()) {
            return stopTime - startTime;
        }
        return -1;
    }

    public void reset() {
        startTime = -1;
        stopTime = -1;
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void stop() {
        stopTime = System.currentTimeMillis();
    }
}
