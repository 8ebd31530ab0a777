/*
 * Holds one Waiter and prints it as "WaiterEB(" plus the waiter's own toString plus ")".
 */
package unnamed;

public final class WaiterEbWrapper {
    public final Waiter waiter;

    public WaiterEbWrapper(Waiter waiter) {
        this.waiter = waiter;
    }

    @Override
    public String toString() {
        return "WaiterEB(" + this.waiter + ")";
    }
}
