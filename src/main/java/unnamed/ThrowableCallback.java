/*
 * Adapts a Kotlin one-argument function as a JobAwareNode: invoke casts its argument to Throwable
 * and passes it through handle to the stored callback.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ThrowableCallback extends JobAwareNode {
    public final Function1 callback;

    public ThrowableCallback(Function1 callback) {
        this.callback = callback;
    }

    @Override
    public Object invoke(Object p1) {
        this.handle((Throwable) p1);
        return Unit.a;
    }

    @Override
    public void handle(Throwable cause) {
        this.callback.invoke(cause);
    }
}
