/*
 * Holds a purchase receipt and its signature and encodes them as query parameters, adding username
 * only when it is neither null nor empty.
 */
package unnamed

import com.ixvano.android.danimeapp.http.BookHttpClient

class PurchaseRequestData(
    val purchaseData: String,
    val signature: String,
    val username: String?
) {
    fun toQueryString(): String {
        return BookHttpClient.Request().apply {
            addParam("purchase_data", purchaseData)
            addParam("signature", signature)
            if (!username.isNullOrEmpty()) {
                addParam("username", username)
            }
        }.toString()
    }

    companion object
}
