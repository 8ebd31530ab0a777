/*
 * Passes close, b0 and f unchanged to delegate. toString shows the subclass name together with the
 * delegate.
 */
package unnamed

import java.io.IOException

abstract class ForwardingSource(val delegate: kp0) : kp0 {
    @Throws(IOException::class)
    override fun close() = delegate.close()

    override fun b0(sink: jv, byteCount: Long): Long = delegate.b0(sink, byteCount)

    override fun f(): bt0 = delegate.f()


    override fun toString(): String = "${javaClass.simpleName}($delegate)"
}
