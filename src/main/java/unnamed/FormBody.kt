/*
 * Builds a form-encoded request body from parallel lists of names and values, which the Builder
 * encodes as they are added. One routine either writes the pairs straight into the sink's buffer
 * or writes them into a scratch buffer just to measure them, so contentLength and writeTo produce
 * the same bytes.
 */
package unnamed

import unnamed.HttpUrl.Companion.canonicalize
import unnamed.MediaType.Companion.toMediaType
import java.io.IOException
import java.nio.charset.Charset

/**
 * A [RequestBody] for `application/x-www-form-urlencoded` .
 */
class FormBody internal constructor(
    encodedNames: List<String>,
    encodedValues: List<String>
) : RequestBody() {
    private val names: List<String> = encodedNames.toImmutableList()
    private val values: List<String> = encodedValues.toImmutableList()

    override fun contentLength(): Long = writeOrCountBytes(null, true)

    override fun contentType(): MediaType? = CONTENT_TYPE

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        writeOrCountBytes(sink, false)
    }

    /**
     * Joins the pairs as name=value separated by '&'. For example, names a and b with values 1 and
     * 2 give a=1&b=2, so counting returns 7. When writing, it returns 0, and sink is dereferenced
     * only on that path, which writeTo takes with a non-null sink.
     */
    private fun writeOrCountBytes(sink: BufferedSink?, countBytes: Boolean): Long {
        var byteCount = 0L

        val buffer: Buffer2 = when {
            countBytes -> Buffer2()
            else -> sink!!.buffer
        }

        // Indexes values by the index of names, which relies on both lists having the same length;
        // the Builder keeps them equal by appending to both in every call.
        for (i in 0 until names.size) {
            if (i > 0) buffer.writeByte('&'.toInt())
            buffer.writeUtf8(names[i])
            buffer.writeByte('='.toInt())
            buffer.writeUtf8(values[i])
        }

        if (countBytes) {
            byteCount = buffer.size
            buffer.clear()
        }

        return byteCount
    }

    companion object {
        private val CONTENT_TYPE = "application/x-www-form-urlencoded".toMediaType()
    }

    class Builder(private val charset: Charset? = null) {
        private val names: MutableList<String> = mutableListOf()
        private val values: MutableList<String> = mutableListOf()

        /**
         * Differs from add2 only in passing alreadyEncoded = true to canonicalize.
         */
        fun addEncoded(name: String, value: String): Builder {
            names.add(
                name.canonicalize(
                    encodeSet = " \"':;<=>@[]^`{}|/\\?#&!$(),~",
                    alreadyEncoded = true,
                    plusIsSpace = true,
                    charset = charset
                )
            )
            values.add(
                value.canonicalize(
                    encodeSet = " \"':;<=>@[]^`{}|/\\?#&!$(),~",
                    alreadyEncoded = true,
                    plusIsSpace = true,
                    charset = charset
                )
            )
            return this
        }

        fun add2(name: String, value: String): Builder {
            names.add(
                name.canonicalize(
                    encodeSet = " \"':;<=>@[]^`{}|/\\?#&!$(),~",
                    plusIsSpace = true,
                    charset = charset
                )
            )
            values.add(
                value.canonicalize(
                    encodeSet = " \"':;<=>@[]^`{}|/\\?#&!$(),~",
                    plusIsSpace = true,
                    charset = charset
                )
            )
            return this
        }

        fun build(): FormBody {
            return FormBody(names, values)
        }
    }
}
