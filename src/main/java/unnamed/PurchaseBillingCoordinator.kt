/*
 * Drives a Google Play Billing purchase. It listens for connection setup, disconnection and
 * purchase updates, and it builds the response listeners for purchase queries, product details and
 * acknowledgement. Purchases found on these paths are wrapped in SubscriptionPurchases and
 * dispatched through a newly created PurchaseCallbackForwarder. receiveReceipt, the
 * ReceiveBoundaryDelegate entry point, acknowledges purchases that are still unacknowledged, and
 * failures are reported back to that forwarder. setFlowListener and attachViews must be called
 * before any callback arrives. Every billing action goes through the helper and all screen output
 * goes through the weakly held view, so both are skipped while unset.
 */
package unnamed

import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.log.Log
import java.lang.ref.WeakReference

/**
 * Google Play課金処理
 */
class PurchaseBillingCoordinator:
    BillingClientStateListener,
    PurchasesUpdatedListener,
    ReceiveBoundaryDelegate{

    //レシート検証処理
    private var receiptVerifier: PurchaseCallbackForwarder? = null
    //レシート検証結果の通知先
    private var listenerRef: WeakReference<PurchaseEventHandler>? = null
    /**
     * Held as given; closeFlow and finish() end the connection through it, and both do nothing while it
     * is unset.
     */
    private var flowListener: BillingHelper? = null
    /**
     * The view is held weakly so it is not kept alive here. Once it is cleared, the setup error,
     * disconnect, purchase update and product-details paths do only their logging and also never
     * reach closeFlow.
     */
    private var viewRef: WeakReference<PurchaseView>? = null

    companion object {
        // テスト用商品IDの接頭辞
        private const val TEST_PRODUCT_ID_PREFIX = "dev.com.ixvano"

        /**
         * A purchase matches when any of its product IDs starts with TEST_PRODUCT_ID_PREFIX; the
         * subscription query uses this to drop test transactions.
         */
        private fun isTestSubscriptionPurchase(purchase: Purchase): Boolean {
            return purchase.products.any {
                TEST_PRODUCT_ID_PREFIX.isNotEmpty() && it.startsWith(TEST_PRODUCT_ID_PREFIX)
            }
        }

        /**
         * This is the same check as isTestSubscriptionPurchase, used by the coin query listener.
         */
        private fun isTestCoinPurchase(purchase: Purchase): Boolean {
            return purchase.products.any {
                TEST_PRODUCT_ID_PREFIX.isNotEmpty() && it.startsWith(TEST_PRODUCT_ID_PREFIX)
            }
        }
    }
    /**
     * 課金処理のヘルパーを設定
     */
    fun setFlowListener(request: BillingHelper){
        // refreshPurchases, acknowledgePurchase, launchBillingFlow and endConnection are all
        // reached only through this reference.
        this.flowListener = request
    }

    /**
     * 課金フローを終了
     */
    override fun finish() {
        // This is entered through the ReceiveBoundaryDelegate contract; the class's own callbacks
        // use closeFlow instead.
        flowListener?.endConnection()
    }

    /**
     * Billing接続完了通知
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // An OK code starts the purchase refresh through the helper. Any other code is treated as
        // a connection failure.
        val status = billingResult.responseCode
        if (status == BillingClient.BillingResponseCode.OK) {
            Log.i("[Billing]onBillingSetupFinished")
            flowListener?.refreshPurchases()
        } else {
            Log.e("[Billing]onBillingSetupFinished Error")
            // Both the error and closeFlow depend on the view still being reachable.
            viewRef?.get()?.let { view ->
                val errorCode = ErrorCode2.PlatformConnectionFailed
                view.showError(errorCode.toPurchaseErrorCode())
                closeFlow()
            }
        }

    }

    /**
     * BillingClient切断通知機能
     */
    override fun onBillingServiceDisconnected() {
        Log.e("[Billing]onBillingServiceDisconnected")
        // No reconnect is attempted here. With a live view, PlatformConnectionDisconnected is
        // shown and the connection is ended.
        viewRef?.get()?.let { view ->
            val errorCode = ErrorCode2.PlatformConnectionDisconnected
            view.showError(errorCode.toPurchaseErrorCode())
            closeFlow()
        }
    }

    /**
     * 未承認の購入を承認する
     */
    override fun receiveReceipt(animeReceiptData: PurchaseData) {
        // An already acknowledged purchase is reported as ReceiptAlreadyVerified to the current
        // receiptVerifier. If no receiptVerifier has been created yet, the report is dropped.
        if (!animeReceiptData.purchase.isAcknowledged) {
            flowListener?.acknowledgePurchase(animeReceiptData)
        } else {
            Log.e("[Billing]purchase is Acknowledged")
            val errorInfo =
                ErrorInfo(
                    BillingErrorType.BillingError,
                    BillingErrorStage.SubscriptionReceiptVerifiedError,
                    ErrorCode2.ReceiptAlreadyVerified,
                    R.string.dialog_message_error_receipt_verified_error
                )
            receiptVerifier?.handlePurchaseResult(errorInfo)
        }
    }

    /**
     * Google Play Storeからの購入結果の通知
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: MutableList<Purchase>?) {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        // The whole result, including a successful purchase, is ignored once the view has been
        // collected.
        viewRef?.get()?.let { view ->
            Log.i("[Billing]onPurchasesUpdated: $responseCode $debugMessage")
            when (responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    if (list == null) {
                        Log.e("[Billing]onPurchasesUpdated: null purchase list")
                        val errorCode = ErrorCode2.PurchasedItemListNotExist
                        view.showError(errorCode.toPurchaseErrorCode())
                        closeFlow()
                    } else {
                        // Only the first purchase of the update is wrapped and sent on.
                        val purchase = list.first()
                        Log.i(
                            "[Billing]onPurchasesUpdated: uuid: " +
                            purchase.accountIdentifiers?.obfuscatedAccountId
                        )
                        val product = listOf(
                            purchase
                        )
                        val purchaseData = SubscriptionPurchases(product)
                        // The new forwarder replaces any earlier one, so later acknowledgement
                        // results go to it. It receives null if the handler was already collected.
                        receiptVerifier = PurchaseCallbackForwarder(listenerRef?.get(), this)
                        receiptVerifier?.dispatchPurchaseInfo(purchaseData)
                    }
                }
                // Cancel, already-owned and every other code each pass the raw response code to
                // showPurchaseResult and then close the flow.
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    Log.i("[Billing]onPurchasesUpdated: User canceled the purchase")
                    view.showPurchaseResult(responseCode)
                    closeFlow()
                }
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    Log.i("[Billing]onPurchasesUpdated: The user already owns this item")
                    view.showPurchaseResult(responseCode)
                    closeFlow()
                }
                else -> {
                    Log.e("[Billing]onPurchasesError: $responseCode")
                    view.showPurchaseResult(responseCode)
                    closeFlow()
                }
            }
        }
    }

    /**
     * Same effect as finish(); it is called after every terminal result so the billing connection does
     * not stay open.
     */
    fun closeFlow(){
        flowListener?.endConnection()
    }

    /**
     * [PurchasesResponseListener]を生成（購読）
     */
    fun createSubscriptionListener(): PurchasesResponseListener {
        return PurchasesResponseListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.i("[Billing]queryPurchasesAsync Success")
                // An empty result ends the flow without telling the view, unlike the restore
                // listener.
                if (purchases.isEmpty()) {
                    closeFlow()
                    Log.i("[Billing]queryPurchasesAsync (subscription): null purchase list")

                } else{
                    // removeAll filters the list in place, and the log line fires only when at
                    // least one test purchase was removed.
                    if (purchases.removeAll { isTestSubscriptionPurchase(it) }) {
                        Log.v("[Billing]test transaction (subscription) was exists and excluded")
                    }
                    //承認済みか確認
                    val target = purchases.first()
                    // The acknowledgement state of the first remaining purchase decides for the
                    // whole list; if it is acknowledged, nothing is resent.
                    if (target.isAcknowledged) {
                        closeFlow()
                        Log.i("[Billing]queryPurchasesAsync (subscription): purchase is acknowledged ")
                        return@PurchasesResponseListener
                    }

                    Log.i("[Billing]subscription unverified resend id: " + target.orderId)

                    // Unlike onPurchasesUpdated, all remaining purchases are forwarded, not just
                    // the first.
                    val purchaseData = SubscriptionPurchases(purchases)
                    receiptVerifier = PurchaseCallbackForwarder(listenerRef?.get(), this)
                    receiptVerifier?.dispatchPurchaseInfo(purchaseData)
                }
            } else {
                closeFlow()
                Log.e("[Billing]queryPurchasesAsync (subscription) Error")
            }
        }
    }

    /**
     * [PurchasesResponseListener]を生成（コイン）
     */
    fun createCoinQueryListener(): PurchasesResponseListener {
        return PurchasesResponseListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.i("[Billing]queryPurchasesAsync Success")

                if (purchases.isEmpty()) {
                    closeFlow()
                    Log.i("[Billing]queryPurchasesAsync (coin): null purchase list")

                } else{
                    // Coin purchases skip the acknowledgement check, and every non-test purchase
                    // is forwarded.
                    if (purchases.removeAll { isTestCoinPurchase(it) }) {
                        Log.v("[Billing]test transaction (coin) was exists and excluded")
                    }

                    val purchaseData = SubscriptionPurchases(purchases)
                    receiptVerifier = PurchaseCallbackForwarder(listenerRef?.get(), this)
                    receiptVerifier?.dispatchPurchaseInfo(purchaseData)
                }
            } else {
                // A failed query closes the flow with no message to the view.
                closeFlow()
                Log.e("[Billing]queryPurchasesAsync (coin) Error")
            }
        }
    }

    /**
     * [PurchasesResponseListener]を生成（リストア）
     */
    fun createRestoreListener(): PurchasesResponseListener {
        return PurchasesResponseListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.i("[Billing]queryPurchasesAsync Success")
                // An empty restore is shown as PurchaseRestoreItemListNotExist through
                // showPurchaseResult. closeFlow runs even when the view is gone.
                if (purchases.isEmpty()) {
                    Log.i("[Billing]queryPurchasesAsync: null purchase list")
                    val errorCode = ErrorCode2.PurchaseRestoreItemListNotExist.toPurchaseErrorCode()
                    viewRef?.get()?.showPurchaseResult(errorCode)
                    closeFlow()

                } else{
                    // Only the first purchase is restored, and here test purchases are not
                    // filtered out.
                    val target = purchases.first()
                    val subscriptionPurchase = listOf(target)
                    val purchaseData = SubscriptionPurchases(subscriptionPurchase)
                    receiptVerifier = PurchaseCallbackForwarder(listenerRef?.get(), this)
                    receiptVerifier?.dispatchPurchaseInfo(purchaseData)
                }
            } else {
                Log.e("[Billing]queryPurchasesAsync Error")
                // A failed restore query is shown as PurchaseItemGetFailed before the flow closes.
                val errorCode = ErrorCode2.PurchaseItemGetFailed.toPurchaseErrorCode()
                viewRef?.get()?.showPurchaseResult(errorCode)
                closeFlow()
            }
        }
    }

    /**
     * 商品詳細の取得結果処理
     */
    fun createProductDetailsListener(): ProductDetailsResponseListener {
        return ProductDetailsResponseListener { billingResult, productDetailsList ->
            Log.i("[Billing]result queryProductDetailsAsync")
            // Without a view the result is dropped before any check, so neither an error is shown
            // nor closeFlow is called.
            val view = viewRef?.get() ?: return@ProductDetailsResponseListener

            val responseCode = billingResult.responseCode
            // Any nonzero response code counts as a failure here.
            if (responseCode != 0) {
                Log.e("[Billing]responseError: $responseCode")
                val errorCode = ErrorCode2.PurchaseItemGetFailed.toPurchaseErrorCode()
                view.showError(errorCode)
                closeFlow()

            } else{
                // An OK response with no products is a separate error, PurchaseItemListIsEmpty.
                if (productDetailsList.isEmpty()) {
                    val errorCode = ErrorCode2.PurchaseItemListIsEmpty.toPurchaseErrorCode()
                    view.showError(errorCode)
                    closeFlow()
                } else{
                    // Only the first product's details start the purchase flow.
                    flowListener?.launchBillingFlow(productDetailsList.first())
                }
            }
        }
    }

    /**
     * 購入承認結果のリスナーを生成
     */
    fun createAcknowledgeListener(): AcknowledgePurchaseResponseListener {
        return AcknowledgePurchaseResponseListener { billingResult ->
            Log.i("[Billing]result acknowledgePurchase")
            // On success null is passed in place of an ErrorInfo. Any other code becomes
            // ReceiptVerifiedNotifyFailed. This listener never calls closeFlow itself.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                receiptVerifier?.handlePurchaseResult(null)
            } else{
                val errorInfo =
                    ErrorInfo(
                        BillingErrorType.BillingError,
                        BillingErrorStage.SubscriptionReceiptVerifiedError,
                        ErrorCode2.ReceiptVerifiedNotifyFailed,
                        R.string.dialog_message_error_receipt_verified_error
                    )

                receiptVerifier?.handlePurchaseResult(errorInfo)
            }
        }
    }

    /**
     * Viewとの接続＆リスナ用意
     */
    fun attachViews(view: PurchaseView?, listener: PurchaseEventHandler?){
        // A null argument clears that reference, and each call replaces both references.
        viewRef = view?.let { WeakReference(it) }
        listenerRef = listener?.let { WeakReference(it) }
    }

}
