/*
 * Forwards java.util.logging records to LogBridge with a level mapped by LogLevels. close and
 * flush do nothing, and one shared instance is provided.
 */
package unnamed

import java.util.logging.Handler
import java.util.logging.LogRecord

/**
 * [java.util.logging] のハンドラ。ログレコードを [LogBridge] に転送する
 */
class LogRecordHandler : Handler() {
    override fun close() {
    }

    override fun flush() {
    }

    override fun publish(record: LogRecord) {
        LogBridge.log(record.loggerName, LogLevels.androidLevel(record), record.message, record.thrown)
    }

    companion object {
        val instance: LogRecordHandler = LogRecordHandler()
    }
}
