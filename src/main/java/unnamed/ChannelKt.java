/*
 * Creates a ContinuationHandler over a parent context; the $default variant passes null instead
 * when bit 1 of mask is set.
 */
package unnamed;

public abstract class ChannelKt {
    public static final Extension createChannel(ParentContext parent) {
        return new ContinuationHandler(parent);
    }

    public static Extension createChannel$default(ParentContext parentContext, int mask, Object unused) {
        if ((mask & 1) != 0) {
            parentContext = null;
        }
        return createChannel(parentContext);
    }
}
