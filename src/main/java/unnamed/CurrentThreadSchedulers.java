/*
 * Creates a ThreadBoundScheduler bound to whichever thread calls createScheduler.
 */
package unnamed;

public abstract class CurrentThreadSchedulers {

    public static final ThreadScheduler createScheduler() {
        var thread = Thread.currentThread();
        return new ThreadBoundScheduler(thread);
    }

}
