/*
 * Builds the JSON body for a store receipt: a fixed receipt type, the receipt data nested as an
 * object and the signature as a string.
 */
package unnamed

import org.json.JSONObject

/**
 * ストア側で購入されたコンテンツの情報
 */
class ReceiptPayload(
        /** レシートデータ */
        val receiptData : String,

        /** 署名 */
        val signature  : String
) {
    fun toJson() : JSONObject {
        return JSONObject().apply {
            put("receiptType", 2)
            // receiptData must hold the text of a JSON object; otherwise the JSONObject
            // constructor throws JSONException.
            put("receiptData", JSONObject(receiptData))
            put("signature", signature)
        }
    }
}
