/*
 * Wraps an arbitrary value, where a Failure instance marks an error and anything else, null
 * included, counts as success. The companion's static helpers take the raw value, so Java callers
 * can test, hash and print it without an instance, and the instance methods delegate to them.
 */
package unnamed

import java.io.Serializable

class Result<out T>(@JvmField val value: Any?) : java.io.Serializable {

    companion object {
        @JvmStatic
        fun box(value: Any?): Result<Any?> =
            Result(value)

        @JvmStatic
        fun create(value: Any?): Any? = value

        @JvmStatic
        fun valueEquals(valueA: Any?, other: Any?): Boolean =
            other is Result<*> && valueA == other.unbox()

        @JvmStatic
        fun exceptionOrNull(value: Any?): Throwable? =
            when (value) {
                is Failure -> value.exception
                else -> null
            }

        @JvmStatic
        fun hashOf(value: Any?): Int =
            value?.hashCode() ?: 0

        @JvmStatic
        fun isFailure(value: Any?): Boolean = value is Failure

        @JvmStatic
        fun isSuccess(value: Any?): Boolean = value !is Failure

        @JvmStatic
        fun describe(value: Any?): String =
            when (value) {
                is Failure -> value.toString()
                else -> "Success($value)"
            }
    }

    override fun equals(other: Any?): Boolean =
        valueEquals(value, other)

    override fun hashCode(): Int =
        hashOf(value)

    fun unbox(): Any? = value

    override fun toString(): String =
        describe(value)


    /**
     * Equality and hash follow the wrapped exception, so two Failures with equal exceptions
     * compare equal.
     */
    class Failure(@JvmField val exception: Throwable) : java.io.Serializable {
        override fun equals(other: Any?): Boolean = other is Failure && exception == other.exception
        override fun hashCode(): Int = exception.hashCode()
        override fun toString(): String = "Failure($exception)"
    }

}
