/*
 * Gathers string helpers under one class, StringsKt, whose companion exposes each helper as a
 * static method that passes its arguments unchanged to a helper class and returns that helper's
 * result. A call goes from the caller to a StringsKt static, then on to StringsKt__StringsKt, d,
 * c, f, StringsKt__StringNumberConversionsKt, AppendableSupport or NumberConversions. The
 * companion keeps no fields, so no call order is needed between these methods. StringsKt itself
 * cannot be built from outside, since its constructor is private.
 */
package kotlin.text

import java.io.IOException

import unnamed.AppendableSupport
import unnamed.NumberConversions

/**
 * Facade that forwards string helpers to the classes implementing them.
 */
class StringsKt private constructor() : f() {

    companion object {

        @JvmStatic
        fun A0(text: String): Boolean? = StringsKt__StringsKt.A0(text)

        /**
         * B, C, q, r and z share the text and other pair plus a flag. The mask and marker values
         * are not read here, only passed through to d, so callers must supply whatever d expects.
         */
        @JvmStatic
        fun B(text: String, other: String, index: Int, flag: Boolean, mask: Int, marker: Any?): Boolean =
            d.B(text, other, index, flag, mask, marker)

        @JvmStatic
        fun B0(sequence: CharSequence): CharSequence = StringsKt__StringsKt.B0(sequence)

        @JvmStatic
        fun C(text: String, other: String, flag: Boolean, mask: Int, marker: Any?): Boolean =
            d.C(text, other, flag, mask, marker)

        /**
         * D0 and E0 go to f, the same type StringsKt extends, rather than to StringsKt__StringsKt.
         */
        @JvmStatic
        fun D0(sequence: CharSequence): Char = f.D0(sequence)

        @JvmStatic
        fun E0(text: String, count: Int): String = f.E0(text, count)

        @JvmStatic
        fun G(sequence: CharSequence, ch: Char, flag: Boolean, mask: Int, marker: Any?): Boolean =
            StringsKt__StringsKt.G(sequence, ch, flag, mask, marker)

        @JvmStatic
        fun H(sequence: CharSequence, other: CharSequence, flag: Boolean, mask: Int, marker: Any?): Boolean =
            StringsKt__StringsKt.H(sequence, other, flag, mask, marker)

        @JvmStatic
        fun R(sequence: CharSequence, ch: Char, index: Int, flag: Boolean, mask: Int, marker: Any?): Int =
            StringsKt__StringsKt.R(sequence, ch, index, flag, mask, marker)

        @JvmStatic
        fun S(sequence: CharSequence, text: String, index: Int, flag: Boolean, mask: Int, marker: Any?): Int =
            StringsKt__StringsKt.S(sequence, text, index, flag, mask, marker)

        @JvmStatic
        fun W(sequence: CharSequence, ch: Char, index: Int, flag: Boolean, mask: Int, marker: Any?): Int =
            StringsKt__StringsKt.W(sequence, ch, index, flag, mask, marker)

        @JvmStatic
        fun X(sequence: CharSequence, text: String, index: Int, flag: Boolean, mask: Int, marker: Any?): Int =
            StringsKt__StringsKt.X(sequence, text, index, flag, mask, marker)

        @JvmStatic
        @Throws(IOException::class)
        fun a(appendable: Appendable, element: Any?, transform: Function1<*, *>?) {
            AppendableSupport.appendElement(appendable, element, transform)
        }

        @JvmStatic
        fun c0(text: String, count: Int, ch: Char): String = StringsKt__StringsKt.c0(text, count, ch)

        @JvmStatic
        fun f(text: String): String = c.f(text)

        @JvmStatic
        fun h(text: String, other: String, mask: Int, marker: Any?): String = c.h(text, other, mask, marker)

        /**
         * The other number helpers, k and toIntOrNull, use StringsKt__StringNumberConversionsKt,
         * but i parses through NumberConversions.parseFloat and returns its nullable Float as is.
         */
        @JvmStatic
        fun i(text: String): Float? = NumberConversions.parseFloat(text)

        @JvmStatic
        fun i0(text: String, sequence: CharSequence): String = StringsKt__StringsKt.i0(text, sequence)

        @JvmStatic
        fun j0(text: String, sequence: CharSequence): String = StringsKt__StringsKt.j0(text, sequence)

        @JvmStatic
        fun k(text: String): Long? = StringsKt__StringNumberConversionsKt.k(text)

        @JvmStatic
        fun m(chars: CharArray): String = d.m(chars)

        @JvmStatic
        fun n(chars: CharArray, start: Int, end: Int): String = d.n(chars, start, end)

        @JvmStatic
        fun o(text: String): ByteArray = d.o(text)

        /**
         * Both o0 and split$default return a raw List<*>, so callers must cast the elements
         * themselves.
         */
        @JvmStatic
        fun o0(sequence: CharSequence, chars: CharArray, flag: Boolean, limit: Int, mask: Int, marker: Any?): List<*> =
            StringsKt__StringsKt.o0(sequence, chars, flag, limit, mask, marker)

        @JvmStatic
        fun q(text: String, other: String, flag: Boolean, mask: Int, marker: Any?): Boolean =
            d.q(text, other, flag, mask, marker)

        @JvmStatic
        fun r(text: String, other: String, flag: Boolean): Boolean = d.r(text, other, flag)

        @JvmStatic
        fun s(sequence: CharSequence): Boolean = d.s(sequence)

        /**
         * The backticked name keeps the dollar sign in the JVM method name, so Java code can call
         * StringsKt.split$default directly.
         */
        @JvmStatic
        fun `split$default`(sequence: CharSequence, delimiters: Array<String>, flag: Boolean, limit: Int, mask: Int, marker: Any?): List<*> =
            StringsKt__StringsKt.`split$default`(sequence, delimiters, flag, limit, mask, marker)

        @JvmStatic
        fun toIntOrNull(text: String): Int? = StringsKt__StringNumberConversionsKt.toIntOrNull(text)

        @JvmStatic
        fun u(sequence: CharSequence, count: Int): String = d.u(sequence, count)

        @JvmStatic
        fun w0(text: String, ch: Char, other: String, mask: Int, marker: Any?): String =
            StringsKt__StringsKt.w0(text, ch, other, mask, marker)

        /**
         * x takes a Char target and a Char replacement, while y takes two String arguments. Both
         * forward to d along with the flag, mask and marker.
         */
        @JvmStatic
        fun x(text: String, target: Char, replacement: Char, flag: Boolean, mask: Int, marker: Any?): String =
            d.x(text, target, replacement, flag, mask, marker)

        @JvmStatic
        fun x0(text: String, other: String, another: String, mask: Int, marker: Any?): String =
            StringsKt__StringsKt.x0(text, other, another, mask, marker)

        @JvmStatic
        fun y(text: String, other: String, another: String, flag: Boolean, mask: Int, marker: Any?): String =
            d.y(text, other, another, flag, mask, marker)

        @JvmStatic
        fun y0(text: String, ch: Char, other: String): String = StringsKt__StringsKt.y0(text, ch, other)

        @JvmStatic
        fun z(text: String, other: String, index: Int, flag: Boolean): Boolean = d.z(text, other, index, flag)

        /**
         * z0, like w0, x0 and y0, returns the String produced by StringsKt__StringsKt without
         * changing it.
         */
        @JvmStatic
        fun z0(text: String, ch: Char, other: String, mask: Int, marker: Any?): String =
            StringsKt__StringsKt.z0(text, ch, other, mask, marker)
    }
}
