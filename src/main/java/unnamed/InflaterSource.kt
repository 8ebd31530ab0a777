/*
 * Reads compressed bytes from a buffered source and writes the inflated output into a sink buffer
 * through a java.util.zip Inflater. read loops over inflate until it yields bytes, the stream
 * ends, or the source runs dry early. Each inflate hands the source's head segment to the
 * Inflater, then skips exactly the bytes the Inflater consumed, tracked in pendingInputBytes.
 * close ends the Inflater once and closes the source.
 */
package unnamed

import java.io.EOFException
import java.io.IOException
import java.util.zip.DataFormatException
import java.util.zip.Inflater

class InflaterSource(
    private val source: BufferedSource,
    private val inflater: Inflater
) : Source {

    // ストリームが閉じられたかどうかを管理するフラグ
    private var closed = false

    // Inflaterに渡した入力バッファのうち、まだソースからスキップしていないバイト数
    // inflate後に消費された分をソースからスキップするために使用
    private var pendingInputBytes = 0

    constructor(source: Source, inflater: Inflater) : this(source.buffer(), inflater)

    override fun read(sink: Buffer, byteCount: Long): Long {
        while (true) {
            val bytesInflated = inflate(sink, byteCount)
            if (bytesInflated > 0) return bytesInflated
            // Zero output from a finished Inflater, or from one waiting for a dictionary, means
            // end of stream and returns -1. Otherwise another pass pulls more input.
            if (inflater.finished() || inflater.needsDictionary()) return -1L
            if (source.exhausted()) throw EOFException("source exhausted prematurely")
        }
    }

    /**
     * sinkの末尾のセグメントへ解凍したデータを書き込み、書き込んだバイト数を返す。
     */
    @Throws(IOException::class)
    fun inflate(sink: Buffer, byteCount: Long): Long {
        // 1. 引数と状態を早期にチェック
        require(byteCount >= 0) { "byteCount < 0: $byteCount" }
        check(!closed) { "closed" }
        if (byteCount == 0L) return 0L

        try {
            // 2. sinkの末尾に書き込み可能なスペース（Segment）を確保
            val tail = sink.writableSegment(1)
            // Caps output at the room left before 8192 in the tail's array. For example, a limit
            // of 8000 and a byteCount of 1000 give 192.
            val toRead = minOf(byteCount, 8192L - tail.limit).toInt()

            // 3. 入力バッファを準備
            refillInput()

            // 4. Inflater実行（ネイティブ呼び出し）
            val bytesInflated = inflater.inflate(tail.data, tail.limit, toRead)

            // 5. 消費された入力を報告
            releaseConsumedInput()

            if (bytesInflated > 0) {
                tail.limit += bytesInflated
                sink.size = sink.size + bytesInflated
                return bytesInflated.toLong()
            }

            // 6. 何も書き込まれず空のままのセグメントをリサイクル
            if (tail.pos == tail.limit) {
                sink.head = tail.pop()
                SegmentPool.recycle(tail)
            }

            return 0L
        } catch (e: DataFormatException) {
            throw IOException(e)
        }
    }

    @Throws(IOException::class)
    override fun close() {
        // A second close returns here, so end() runs only once.
        if (closed) return
        inflater.end()
        closed = true
        source.close()
    }

    override fun timeout(): Timeout = source.timeout()

    /**
     * Inflaterが入力を必要としている場合、ソースのバッファ先頭のセグメントを入力として設定する。
     * ソースが尽きている場合はtrueを返す。
     */
    private fun refillInput(): Boolean {
        // While the Inflater still holds unread input, no new input is set.
        if (!inflater.needsInput()) return false
        if (source.exhausted()) return true

        // ソースのバッファヘッドから、inflaterに渡すためのセグメントを取得
        val head = source.buffer.head!!
        val start = head.pos
        val count = head.limit - start

        pendingInputBytes = count
        inflater.setInput(head.data, start, count)
        return false
    }

    /**
     * ネイティブレイヤーがどのくらいの入力を実際に消費したかを確認し、
     * その分だけソースバッファをスキップ（解放）する。
     */
    private fun releaseConsumedInput() {
        if (pendingInputBytes == 0) return

        // Subtracts the bytes the Inflater still holds from those handed over. For example, 100
        // set and 30 remaining skips 70 and leaves 30 pending.
        val toRelease = pendingInputBytes - inflater.remaining
        pendingInputBytes -= toRelease
        source.skip(toRelease.toLong())
    }
}
