/*
 * Builds the main-thread handler once, when the object is initialised, by wrapping an asynchronous
 * Handler on the main looper in MainHandlerViewer. Any failure leaves mainHandler null instead of
 * throwing.
 */
package unnamed

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor

object MainHandlers {
    @JvmField
    val mainHandler: AbstractViewerBase?

    init {
        // An exception from createMainHandler, including a reflection error on API 28+, lands here
        // and yields null.
        mainHandler = try {
            Result.success(MainHandlerViewer(createMainHandler(Looper.getMainLooper(), true)))
        } catch (e: Throwable) {
            Result.failure(e)
        }.getOrNull()
    }

    @JvmStatic
    fun createMainHandler(looper: Looper, async: Boolean): Handler {
        if (async) {
            // On API 28+ it calls createAsync through reflection. Exceptions from this call are
            // not caught inside this method.
            if (Build.VERSION.SDK_INT >= 28) {
                val invoke = Handler::class.java.getDeclaredMethod(
                    "createAsync",
                    Looper::class.java
                ).invoke(null, looper)
                return invoke as Handler
            }
            try {
                // Below API 28 it tries the constructor that takes an async flag, passing a null
                // callback and true.
                val declaredConstructor: Constructor<Handler> =
                    Handler::class.java.getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        java.lang.Boolean.TYPE
                    )
                return declaredConstructor.newInstance(looper, null, true)
            } catch (e: NoSuchMethodException) {
                // no async constructor: fall back to a plain handler
            }
        }
        // Reached when async is false or when the async constructor does not exist.
        return Handler(looper)
    }

    @Volatile
    private var choreographer: Choreographer? = null

}
