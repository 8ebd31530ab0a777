package unnamed

import com.android.billingclient.api.Purchase
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.JSONObjectEx

class PurchaseData(purchase: Purchase) {
    val purchase: Purchase
    val originalJson: String
    val signature: String
    val accountId: String?
    val productId: String
        get() {
            // The JSON is parsed again on every read; if parsing fails the error is logged and an
            // empty string is returned.
            return try {
                val json = JSONObjectEx(originalJson)
                json.optString("productId")
            } catch (e: Exception) {
                Log.i("[Billing]Failed to retrieve productId")
                ""
            }
        }

    init {
        this.purchase = purchase
        originalJson = purchase.originalJson
        signature = purchase.signature
        // Null when the purchase carries no account identifiers.
        accountId = purchase.accountIdentifiers?.obfuscatedAccountId
    }
}
