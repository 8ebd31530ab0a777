/*
 * Task2 subclass with a fixed name; subclasses measure a page size and receive errors through
 * fail.
 */
package unnamed;

public abstract class NamedAction extends Task2 {
    public final String name;

    public NamedAction(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract void measure(PageSize pageSize);

    /** Told that measuring failed; by default nothing happens. */
    public void fail(Throwable e) {
    }

    @Override
    public void onError(Throwable e) {
        // Routes every error to fail, so subclasses need to override only fail.
        fail(e);
    }
}
