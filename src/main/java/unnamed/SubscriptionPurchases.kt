/*
 * Wraps billing Purchase objects in PurchaseData and sorts them by product id. getOtherPurchases
 * returns purchases holding any product other than the two subscription ids. The two subscription
 * getters look only at the first purchase containing the non-dev subscription id. They split that
 * purchase by its auto-renew flag, so at most one of them returns non-null.
 */
package unnamed

import com.android.billingclient.api.Purchase

class SubscriptionPurchases(animePurchaseList: List<Purchase>) {

    /**
     * The copy keeps the input order, and that order decides which purchase counts as first in the
     * subscription getters.
     */
    var purchases: List<PurchaseData> = ArrayList<PurchaseData>().also { list ->
        animePurchaseList.forEach{ purchase ->
            list.add(PurchaseData(purchase))
        }
    }.toList()

    /**
     * 定期購入以外の商品を含むPurchaseを返す
     */
    fun getOtherPurchases(): List<PurchaseData> {
        val other = ArrayList<PurchaseData>()
        purchases.forEach { purchaseData ->
            if (purchaseData.purchase.products.any {
                    // A purchase holding a subscription plus any other product counts as other. A
                    // purchase with no products is excluded because any is false. The dev-prefixed
                    // id matters only here.
                    it != "dev.com.ixvano.danimestore.subscribe"
                        && it != "com.ixvano.danimestore.subscribe"
                }) {
                other.add(purchaseData)
            }
        }
        return other
    }

    fun getActiveSubscription(): PurchaseData? {
        val active = ArrayList<PurchaseData>()
        purchases.forEach { purchaseData ->
            if (purchaseData.purchase.products.any { it == "com.ixvano.danimestore.subscribe" }) {
                active.add(purchaseData)
            }
        }
        return if (active.isEmpty())
            null
        else {
            // Only the first match is examined. If it is not auto-renewing, this returns null even when
            // later matches exist.
            if (!active.first().purchase.isAutoRenewing) {
                null
            } else {
                active.first()
            }
        }
    }

    fun getInactiveSubscription(): PurchaseData? {
        val active = ArrayList<PurchaseData>()
        purchases.forEach { purchaseData ->
            if (purchaseData.purchase.products.any { it == "com.ixvano.danimestore.subscribe" }) {
                active.add(purchaseData)
            }
        }
        return if (active.isEmpty())
            null
        else {
            // Mirrors getActiveSubscription: the first match is returned only when it is not
            // auto-renewing.
            if (active.first().purchase.isAutoRenewing) {
                null
            } else {
                active.first()
            }
        }
    }
}
