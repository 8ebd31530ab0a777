/*
 * Enum singleton that is both a Callable and a Function; call and apply each return a new empty
 * ArrayList, and apply ignores its argument, so callers never share a list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public enum ListSupplier implements Callable, Function {
    INSTANCE
    ;

    public static Callable instance() {
        return (Callable)INSTANCE;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public List apply(Object v) {
        return new ArrayList();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public List call() {
        return new ArrayList();
    }
}
