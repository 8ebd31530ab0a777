/*
 * Callback that receives a Play Billing Purchase.
 */
package unnamed;

public interface PurchaseListener {
    void onPurchase(com.android.billingclient.api.Purchase purchase);
}
