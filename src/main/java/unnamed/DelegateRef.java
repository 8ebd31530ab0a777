/*
 * Processor bound to one ValueStore slot: create returns the slot's stored value, and process
 * stores its argument in the slot and returns null.
 */
package unnamed;

public final class DelegateRef implements Processor {
    public final ValueStore.Slot delegate;

    public static DelegateRef of(final ValueStore.Slot delegate) {
        return new DelegateRef(delegate);
    }

    public DelegateRef(final ValueStore.Slot delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object create() {
        return ValueStore.read(this.delegate);
    }

    @Override
    public Object process(final Object obj) {
        ValueStore.write(delegate, obj);
        return null;
    }
}
