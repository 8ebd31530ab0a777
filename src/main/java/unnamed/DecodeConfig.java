package unnamed;

/**
 * How many decode threads DecodeScheduler starts: the workers that measure page sizes (worker
 * count), those for high-priority tiles (queue capacity) and those for the other tiles (retry limit).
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

    public int getThreadCount() {
        return requestThreadCount + highPriorityThreadCount + lowPriorityThreadCount;
    }

    public static final class Builder {
        private int workerCount = 1;
        private int queueCapacity = 1;
        private int retryLimit = 1;

        public Builder setWorkerCount(int workerCount) {
            this.workerCount = workerCount;
            return this;
        }

        public Builder setQueueCapacity(int queueCapacity) {
            this.queueCapacity = queueCapacity;
            return this;
        }

        public Builder setRetryLimit(int retryLimit) {
            this.retryLimit = retryLimit;
            return this;
        }

        public DecodeConfig build() {
            return new DecodeConfig(workerCount, queueCapacity, retryLimit);
        }
    }
}
