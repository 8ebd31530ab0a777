/*
 * A ValueDisposable holding a Runnable that onDisposed runs; toString reports the disposed flag
 * and the held value.
 */
package unnamed;

public final class RunnableDisposable extends ValueDisposable {
    public RunnableDisposable(Runnable value) {
        super(value);
    }

    @Override
    public void onDisposed(Object value) {
        execute((Runnable) value);
    }

    public void execute(Runnable value) {
        value.run();
    }

    @Override
    public String toString() {
        return "RunnableDisposable(disposed=" + isDisposed() + ", " + get() + ")";
    }
}
