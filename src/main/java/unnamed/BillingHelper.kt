package unnamed

import android.app.Activity
import com.android.billingclient.api.Purchase
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.log.Log

/**
 * 課金処理用クラス
 * 課金ライブラリへの接続が必要な処理を集約
 */
class BillingHelper(val activity: Activity?, val purchaseItemId: String, private val productType: String, private val isTest: Boolean, private val listener: PurchaseView?, purchaseUi: PurchaseUi?) {
    private var billingClient: U7
    private var purchaseListener = PurchaseBillingCoordinator()

    init {
        // The application context is used whether or not an activity is given, with the app
        // instance as the fallback when there is none.
        val context = if (activity != null) {
            activity.applicationContext
        } else {
            MyApplication.getInstance()
        }
        // Views and the flow listener are attached before the coordinator is handed to the client
        // builder, so it is ready before any callback.
        purchaseListener.attachViews(listener, purchaseUi)
        purchaseListener.setFlowListener(this)
        billingClient = U7.d(context).apply {
            c(purchaseListener)
            b(zd0.c().b().a())
        }.a()
    }

    /**
     * 購入状態の更新
     */
    fun refreshPurchases() {
        // Without an activity, only owned purchases are queried. The listener depends on
        // productType: "subs" goes to subscriptions, anything else to coins.
        if (activity != null) {
            // With an activity, test mode restores purchases instead of querying product details.
            if (isTest) {
                queryPurchasesAsync(purchaseListener.createRestoreListener())
            } else {
                queryProductDetails()
            }
        } else {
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
        billingClient.e(queryProductDetailsParams, listAll)
    }

    /**
     * 購入アイテムの要求データ作成
     */
    fun buildProductDetailsParams(): zh0 {
        val builder = zh0.a()
        val product = zh0.b.a().apply {
            b(purchaseItemId)
            c(productType)
        }.a()
        // The request always holds exactly one product: purchaseItemId with productType.
        builder.b(mutableListOf(product))
        return builder.a()
    }

    /**
     * 購入状況の取得要求開始
     */
    fun queryPurchasesAsync(listener: jh0) {
        val params = Ah0.a().apply {
            b(productType)
        }.a()
        Log.i("[Billing]queryPurchasesAsync")
        billingClient.f(params, listener)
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
        billingClient.g(purchaseListener)
    }

    /**
     * 接続終了
     */
    fun endConnection() {
        Log.i("[Billing]endConnection")
        billingClient.b()
    }

    /**
     * 購入処理の消込
     */
    fun acknowledgePurchase(animeReceiptData: PurchaseData) {
        val params = toAcknowledgeParams(animeReceiptData.getPurchase())
        val listener = purchaseListener.createAcknowledgeListener()
        Log.i("[Billing]acknowledgePurchase")
        billingClient.a(params, listener)
    }

    /**
     * 購入処理の消込用パラメータ構築
     */
    private fun toAcknowledgeParams(purchase: Purchase): p1 {
        return p1.b().apply {
            b(purchase.f())
        }.a()
    }

    /**
     * 購入フロー起動
     */
    fun launchBillingFlow(productDetails: hg0) {
        var selectedOfferToken: String? = null
        // A subscription needs a non-empty offer token from its first offer. Without one, an error
        // is shown and the connection is ended. Other product types go on with a null token.
        if (productDetails.c() == "subs") {
            val offer = productDetails.d()?.firstOrNull()
            if (offer != null && offer.a().isNotEmpty()) {
                selectedOfferToken = offer.a()
            } else {
                Log.e("[Billing]no item")
                listener?.showError(ErrorCode2.PurchaseItemNotExist.value)
                endConnection()
                return
            }
        }
        val billingFlowParams: Y7
        try {
            billingFlowParams = buildFlowParams(productDetails, selectedOfferToken)
        } catch (e: Exception) {
            listener?.showError(ErrorCode2.BillingFlowParamsBuildFailed.value)
            endConnection()
            return
        }
        if (activity != null) {
            Log.i("[Billing]launchBillingFlow")
            billingClient.c(activity, billingFlowParams)
        }
    }
    /**
     * 購入フローの設定
     */
    fun buildFlowParams(productDetails: hg0, selectedOfferToken: String?): Y7 {
        val productDetailsParamsBuilder = Y7.b.a().apply {
            c(productDetails)
            // The offer token is set only when one was selected.
            selectedOfferToken?.let { b(it) }
        }
        val productDetailsParamsList = try {
            mutableListOf(productDetailsParamsBuilder.a())
        } catch (e: Exception) {
            Log.e("[Billing]BillingFlowParams ProductDetailsParams Builder build failed : ${e.message}")
            throw e
        }
        val flowParamsBuilder = Y7.a().apply {
            c(productDetailsParamsList)
            // The flow is tagged with the current user's account ID.
            b(AccountManager.getInstance().getUserInfo().getAccountId())
        }
        return try {
            flowParamsBuilder.a()
        } catch (e: Exception) {
            Log.e("[Billing]BillingFlowParams build failed : ${e.message}")
            throw e
        }
    }
}
