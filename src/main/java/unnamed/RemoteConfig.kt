/*
 * Provides default remote config values, read once from a bundled XML resource into a string map
 * and converted on lookup. The shared instance fills the map in its initializer. A parse failure
 * is only logged, so the map keeps whatever entries were read before the failure.
 */
package unnamed

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.log.Log
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException

class RemoteConfig {

    companion object {
        val instance = RemoteConfig()
    }

    // remote config の設定値（実際は ローカルに保存されている既定の値）
    private var settings: MutableMap<String, String> = mutableMapOf()

    init {
        // ローカルに保存されている remote config の既定値を読み込む
        try {
            load()
        } catch (e: Exception) {
            Log.e("parse xml failed: $e")
        }
    }

    // 値が無い場合は型ごとの既定値を返す
    fun getValue(key: StorageColumn): Any? {
        // Stored strings are converted according to the key's declared type. A Boolean key stored
        // as "TRUE" gives true and one stored as "yes" gives false, while an Int key holding
        // non-numeric text throws from toInt. Types other than Int, String and Boolean throw in
        // both branches.
        val storedValue = settings[key.name]
        return storedValue?.let {
            when (key.type) {
                Int::class -> storedValue.toInt()
                String::class -> storedValue
                Boolean::class -> storedValue.toBoolean()
                else -> throw UnsupportedOperationException("unsupported type error")
            }
        } ?: when (key.type) {
            Int::class -> 0
            String::class -> ""
            Boolean::class -> false
            else -> throw UnsupportedOperationException("unsupported type error")
        }
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun load() {
        val parser = MyApplication.getInstance().applicationContext.resources.getXml(R.xml.remote_config_defaults)

        // 解析処理
        var key: String? = null
        var value: String? = null
        var eventType = parser.eventType

        // A key and value are committed only at the closing entry tag, and only when both were
        // seen; a later entry with the same key overwrites the earlier one.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                // 要素の開始
                XmlPullParser.START_TAG -> {
                    val name = parser.name
                    when (name) {
                        "key" -> key = parser.nextText()
                        "value" -> value = parser.nextText()
                    }
                }
                // 要素の終了
                XmlPullParser.END_TAG -> {
                    val name = parser.name
                    when (name) {
                        "entry" -> {
                            if (key != null && value != null) {
                                settings[key] = value
                                key = null
                                value = null
                            }
                        }
                    }
                }
            }
            eventType = parser.next()
        }
        parser.close()

    }

}
