/*
 * Fixes the three worker counts once built: every count is set through the nested Builder, whose
 * build copies them into an instance with no setters. getThreadCount gives the total.
 */
package unnamed;

/**
 * How many decode threads DecodeScheduler starts: the workers that measure page sizes, those for
 * high-priority tiles and those for the other tiles.
 */
public final class DecodeConfig {
    private final int requestThreadCount;
    private final int highPriorityThreadCount;
    private final int lowPriorityThreadCount;

    private DecodeConfig(int requestThreadCount, int highPriorityThreadCount, int lowPriorityThreadCount) {
        this.requestThreadCount = requestThreadCount;
        this.highPriorityThreadCount = highPriorityThreadCount;
        this.lowPriorityThreadCount = lowPriorityThreadCount;
    }

    public int getRequestThreadCount() {
        return requestThreadCount;
    }

    public int getHighPriorityThreadCount() {
        return highPriorityThreadCount;
    }

    public int getLowPriorityThreadCount() {
        return lowPriorityThreadCount;
    }

    /**
     * Sum of the three counts: 3 with the Builder's defaults, or 7 with request 1, high 2 and low
     * 4.
     */
    public int getThreadCount() {
        return requestThreadCount + highPriorityThreadCount + lowPriorityThreadCount;
    }

    public static final class Builder {
        /**
         * Each count stays 1 when its setter is not called.
         */
        private int requestThreadCount = 1;
        private int highPriorityThreadCount = 1;
        private int lowPriorityThreadCount = 1;

        public Builder setRequestThreadCount(int requestThreadCount) {
            this.requestThreadCount = requestThreadCount;
            return this;
        }

        public Builder setHighPriorityThreadCount(int highPriorityThreadCount) {
            this.highPriorityThreadCount = highPriorityThreadCount;
            return this;
        }

        public Builder setLowPriorityThreadCount(int lowPriorityThreadCount) {
            this.lowPriorityThreadCount = lowPriorityThreadCount;
            return this;
        }

        /**
         * Counts are copied as set, with no range check, so a zero or negative count reaches the
         * config unchanged. Later calls on the builder do not change configs already built.
         */
        public DecodeConfig build() {
            return new DecodeConfig(requestThreadCount, highPriorityThreadCount, lowPriorityThreadCount);
        }
    }
}
