package unnamed;

import java.lang.reflect.InvocationTargetException;

import kotlin.coroutines.CoroutineContext;

/**
 * A coroutine context element that handles exceptions.
 */
public interface ExceptionHandler extends CoroutineContext.Element {

    /**
     * The single key under which this handler is stored in a CoroutineContext and looked up from
     * it.
     */
    Key2 KEY = Key2.INSTANCE;

    public void handleException(CoroutineContext context, Throwable exception) throws IllegalAccessException, InvocationTargetException;

    public static final class Key2 implements CoroutineContext.Key<ExceptionHandler> {

        /**
         * The key of {@link ExceptionHandler} in a coroutine context.
         */
        public static final Key2 INSTANCE = new Key2();
    }
}
