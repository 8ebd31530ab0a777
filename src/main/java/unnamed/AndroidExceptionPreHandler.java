/*
 * A coroutine exception handler that, on Android below API 28, passes an exception to the thread's
 * uncaught-exception pre-handler. It finds that handler by calling a public static Thread method
 * located by reflection. getPreHandler caches the looked-up Method in a volatile field so that
 * later exceptions skip reflection. handleException invokes that method and, if it returns an
 * UncaughtExceptionHandler, hands it the current thread and the exception.
 */
package unnamed;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

public final class AndroidExceptionPreHandler extends AbstractCoroutineContextElement implements ExceptionHandler {

    /**
     * Holds this instance until the first lookup, then either the found Method or null. A null
     * result is cached too, so a failed lookup is not retried.
     */
    private volatile Object _preHandler = this;

    public AndroidExceptionPreHandler() {
        super(ExceptionHandler.key);
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        // On API 28 and above this method does nothing.
        if (Build.VERSION.SDK_INT < 28) {
            Method preHandler = getPreHandler();
            // The method is invoked with a null target because it is static. A result that is not
            // an UncaughtExceptionHandler, including null, is ignored.
            Object invoke = preHandler != null ? preHandler.invoke(null, new Object[0]) : null;
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler = invoke instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) invoke : null;
            if (uncaughtExceptionHandler != null) {
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), exception);
            }
        }
    }

    // looked up once by reflection and cached; the instance itself marks "not looked up yet"
    public final Method getPreHandler() {
        Object obj = _preHandler;
        if (obj != this) {
            return (Method) obj;
        }
        Method method = null;
        try {
            Method declaredMethod = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", null);
            // Only a public static method is accepted, because it is later invoked with no target
            // object.
            if (Modifier.isPublic(declaredMethod.getModifiers()) && Modifier.isStatic(declaredMethod.getModifiers())) {
                method = declaredMethod;
            }
        } catch (Throwable th) {
        }
        // Any lookup failure, or a method that is not public and static, leaves method null, and
        // that null is what gets cached.
        _preHandler = method;
        return method;
    }
}
