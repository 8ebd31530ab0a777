/*
 * Keeps a JSON string and decodes it on demand with Gson into a list of reading-completed resend
 * records, using a TypeToken subclass to carry the generic list type.
 */
package unnamed

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * JSON形式にエンコードされた読了状態の再送用データリスト
 */
class EncodedResendDataList(encodedJson: String) {

    private val encodedList = encodedJson

    fun parseList(): List<BookReadingCompletedResendData>? {
        val gson = Gson()

        val listType = ResendDataTypeToken().type

        return gson.fromJson(encodedList, listType)
    }

    class ResendDataTypeToken : TypeToken<List<BookReadingCompletedResendData>>()
}
