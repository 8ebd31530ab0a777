/*
 * Wraps a Play Billing client for one product ID and product type, with every asynchronous result
 * going back through a single PurchaseBillingCoordinator that serves as purchase-update listener,
 * connection-state listener and source of per-request listeners. The constructor hands the
 * coordinator the views and this helper, then builds the client with pending purchases enabled.
 * Query, acknowledge and launch calls go through the client, which has to be connected through
 * startConnection first, and endConnection closes it. refreshPurchases chooses the path: with an
 * activity it either restores purchases (test mode) or loads product details, and without one it
 * queries owned purchases of the configured type.
 */
package unnamed

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.log.Log

/**
 * 課金処理用クラス
 * 課金ライブラリへの接続が必要な処理を集約
 */
class BillingHelper(val activity: Activity?, val purchaseItemId: String, private val productType: String, private val isTest: Boolean, private val listener: PurchaseView?, purchaseUi: PurchaseEventHandler?) {
    /**
     * Assigned once in init and used by every request method.
     */
    private var billingClient: BillingClient
    /**
     * Shared by all requests; each create*Listener call gives a listener for one request, while
     * the instance itself receives purchase updates and connection state.
     */
    private var purchaseListener = PurchaseBillingCoordinator()

    init {
        // The client is built on an application context, never on the activity itself; with no
        // activity the application instance is used.
        val context = if (activity != null) {
            activity.applicationContext
        } else {
            MyApplication.getInstance()
        }
        purchaseListener.attachViews(listener, purchaseUi)
        // Gives the coordinator a reference back to this helper.
        purchaseListener.setFlowListener(this)
        billingClient = BillingClient.newBuilder(context).apply {
            setListener(purchaseListener)
            // Enabled before build so the client accepts pending purchases.
            enablePendingPurchases()
        }.build()
    }

    /**
     * 購入状態の更新
     */
    fun refreshPurchases() {
        if (activity != null) {
            // In test mode, existing purchases are restored instead of loading product details.
            if (isTest) {
                queryPurchasesAsync(purchaseListener.createRestoreListener())
            } else {
                queryProductDetails()
            }
        } else {
            // Only the exact string "subs" selects the subscription listener; any other type, such
            // as "inapp", uses the coin listener.
            queryPurchasesAsync(if (productType == "subs") {
                purchaseListener.createSubscriptionListener()
            } else {
                purchaseListener.createCoinQueryListener()
            })
        }
    }

    /**
     * 購入アイテムの状態を取得開始
     */
    fun queryProductDetails() {
        val queryProductDetailsParams = buildProductDetailsParams()
        val listAll = purchaseListener.createProductDetailsListener()
        Log.i("[Billing]queryProductDetailsAsync")
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, listAll)
    }

    /**
     * 購入アイテムの要求データ作成
     */
    fun buildProductDetailsParams(): QueryProductDetailsParams {
        val builder = QueryProductDetailsParams.newBuilder()
        val product = QueryProductDetailsParams.Product.newBuilder().apply {
            setProductId(purchaseItemId)
            setProductType(productType)
        }.build()
        // The request always holds exactly one product, built from purchaseItemId and productType.
        builder.setProductList(mutableListOf(product))
        return builder.build()
    }

    /**
     * 購入状況の取得要求開始
     */
    fun queryPurchasesAsync(listener: PurchasesResponseListener) {
        val params = QueryPurchasesParams.newBuilder().apply {
            setProductType(productType)
        }.build()
        Log.i("[Billing]queryPurchasesAsync")
        billingClient.queryPurchasesAsync(params, listener)
    }

    fun retryConnection() {
        startConnection()
    }

    /**
     *再接続要求
     */
    fun reconnect() {
        startConnection()
    }

    fun startConnection() {
        Log.i("[Billing]startConnection")
        // The coordinator is passed as the state listener, so setup results and disconnections
        // reach it.
        billingClient.startConnection(purchaseListener)
    }

    /**
     * 接続終了
     */
    fun endConnection() {
        Log.i("[Billing]endConnection")
        billingClient.endConnection()
    }

    /**
     * 購入処理の消込
     */
    fun acknowledgePurchase(animeReceiptData: PurchaseData) {
        // Only the purchase token is taken from the wrapped purchase.
        val params = toAcknowledgeParams(animeReceiptData.purchase)
        val listener = purchaseListener.createAcknowledgeListener()
        Log.i("[Billing]acknowledgePurchase")
        billingClient.acknowledgePurchase(params, listener)
    }

    /**
     * 購入処理の消込用パラメータ構築
     */
    private fun toAcknowledgeParams(purchase: Purchase): AcknowledgePurchaseParams {
        return AcknowledgePurchaseParams.newBuilder().apply {
            setPurchaseToken(purchase.purchaseToken)
        }.build()
    }

    /**
     * 購入フロー起動
     */
    fun launchBillingFlow(productDetails: ProductDetails) {
        var selectedOfferToken: String? = null
        // For subscriptions the first offer's token is used; for other types the token stays null
        // and buildFlowParams sets no offer.
        if (productDetails.productType == "subs") {
            val offer = productDetails.subscriptionOfferDetails?.firstOrNull()
            if (offer != null && offer.offerToken.isNotEmpty()) {
                selectedOfferToken = offer.offerToken
            } else {
                Log.e("[Billing]no item")
                listener?.showError(ErrorCode2.PurchaseItemNotExist.code)
                endConnection()
                return
            }
        }
        val billingFlowParams: BillingFlowParams
        try {
            billingFlowParams = buildFlowParams(productDetails, selectedOfferToken)
        } catch (e: Exception) {
            listener?.showError(ErrorCode2.BillingFlowParamsBuildFailed.code)
            endConnection()
            return
        }
        // With no activity the parameters are built but no flow is launched, and the connection
        // stays open.
        if (activity != null) {
            Log.i("[Billing]launchBillingFlow")
            billingClient.launchBillingFlow(activity, billingFlowParams)
        }
    }
    /**
     * 購入フローの設定
     */
    fun buildFlowParams(productDetails: ProductDetails, selectedOfferToken: String?): BillingFlowParams {
        val productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder().apply {
            setProductDetails(productDetails)
            selectedOfferToken?.let { setOfferToken(it) }
        }
        val productDetailsParamsList = try {
            mutableListOf(productDetailsParamsBuilder.build())
        } catch (e: Exception) {
            Log.e("[Billing]BillingFlowParams ProductDetailsParams Builder build failed : ${e.message}")
            // Rethrown after logging so that launchBillingFlow can report the failure.
            throw e
        }
        val flowParamsBuilder = BillingFlowParams.newBuilder().apply {
            setProductDetailsParamsList(productDetailsParamsList)
            // The accountId from AccountManager is attached to every purchase flow.
            setObfuscatedAccountId(AccountManager.getInstance().getUserInfo().accountId)
        }
        return try {
            flowParamsBuilder.build()
        } catch (e: Exception) {
            Log.e("[Billing]BillingFlowParams build failed : ${e.message}")
            throw e
        }
    }
}
