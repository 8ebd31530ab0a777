/*
 * Adapts a Kotlin Function1 to a CancellationHandler: both onCancellation and invoke pass the
 * cancellation cause to handler. invoke casts its argument to Throwable and returns Unit.INSTANCE.
 * toString combines DebugStrings output for the handler's class and this object's address.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class InvokeOnCancel extends CancellationHandler {
    public final Function1 handler;

    public InvokeOnCancel(Function1 handler) {
        this.handler = handler;
    }

    @Override
    public void onCancellation(Throwable cause) {
        handler.invoke(cause);
    }

    @Override
    public Object invoke(Object p1) {
        onCancellation((Throwable) p1);
        return Unit.INSTANCE;
    }

    @Override
    public String toString() {
        return "InvokeOnCancel[" + DebugStrings.classSimpleName(handler) + '@' + DebugStrings.hexAddress(this) + ']';
    }
}
