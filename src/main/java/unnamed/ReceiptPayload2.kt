/*
 * Builds a receiptType 2 JSON payload from receipt text and its signature.
 */
package unnamed

import org.json.JSONObject

class ReceiptPayload2(val receiptData: String, val signature: String) {

    companion object {

    }
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("receiptType", 2)
            // Nested as an object; non-object text throws JSONException.
            put("receiptData", JSONObject(receiptData))
            put("signature", signature)
        }
    }
}
