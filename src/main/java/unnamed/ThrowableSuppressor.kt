/*
 * Looks up Throwable's addSuppressed and getSuppressed reflectively once, and calls addSuppressed
 * only when the runtime provides it. randomSource returns a new ThreadLocalRandomSource2 on every
 * call.
 */
package unnamed

import java.lang.reflect.Method

open class ThrowableSuppressor {

  open fun addSuppressed(cause: Throwable, exception: Throwable) {
    // Does nothing when the lookup found no method.
    SuppressionMethods.addSuppressedMethod?.invoke(cause, exception)
  }

  open fun randomSource(): RandomGenerator {
    return ThreadLocalRandomSource2()
  }

  object SuppressionMethods {
    val getSuppressedMethod: Method?
    val addSuppressedMethod: Method?

    init {
      val methods = Throwable::class.java.methods

      addSuppressedMethod = methods.firstOrNull {
        it.name == "addSuppressed" && it.parameterTypes.single() == Throwable::class.java
      }

      getSuppressedMethod = methods.firstOrNull { it.name == "getSuppressed" }
    }
  }
}
