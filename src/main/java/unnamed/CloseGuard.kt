/*
 * Looks up dalvik.system.CloseGuard by reflection once, in get, and keeps the methods it finds so
 * that callers can open a guard and later ask it to warn. When the lookup fails, all three method
 * references are null. createAndOpen then returns null, so warnIfOpen on that result reports false
 * without calling anything.
 */
package unnamed

import java.lang.reflect.Method

/**
 * A wrapper class for reflection to dalvik.system.CloseGuard.
 *
 * If the class or its methods cannot be looked up, or a reflective call fails,
 * the exception is ignored.
 */
internal class CloseGuard {
    private val getMethod: Method?
    private val openMethod: Method?

    private val warnIfOpenMethod: Method?

    fun createAndOpen(closer: String): Any? {
        // Only getMethod is checked because get nulls all three methods together on any failure,
        // so openMethod is set whenever getMethod is.
        if (getMethod != null) {
            try {
                val eventObj: Any? = getMethod.invoke(null)
                openMethod!!.invoke(eventObj, closer)
                return eventObj
            } catch (ignored: Exception) {
            }
        }
        return null
    }

    fun warnIfOpen(eventObj: Any?): Boolean {
        var warned = false
        if (eventObj != null) {
            try {
                warnIfOpenMethod!!.invoke(eventObj)
                warned = true
            } catch (ignored: Exception) {
            }
        }
        return warned
    }

    constructor(
        getMethod: Method?, openMethod: Method?,
        warnIfOpenMethod: Method?
    ) {
        this.getMethod = getMethod
        this.openMethod = openMethod
        this.warnIfOpenMethod = warnIfOpenMethod
    }

    companion object {
        fun get(): CloseGuard {
            var getMethod: Method? = null
            var openMethod: Method? = null
            var warnIfOpenMethod: Method? = null
            try {
                val clazz: Class<*> =
                    Class.forName("dalvik.system.CloseGuard")
                getMethod = clazz.getMethod("get")
                openMethod = clazz.getMethod("open", String::class.java)
                warnIfOpenMethod = clazz.getMethod("warnIfOpen")
            } catch (ignored: Exception) {
                getMethod = null
                openMethod = null
                warnIfOpenMethod = null
            }
            return CloseGuard(getMethod, openMethod, warnIfOpenMethod)
        }
    }
}
