/*
 * Sale state of a volume: either not on sale, or on sale with an optional label. of() checks
 * purchase first, then sale state and expiry, and then builds an end-time label with a prefix from
 * app resources.
 */
package unnamed

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R

import java.io.Serializable

sealed class SaleInfo : Serializable {
    data object NotOnSale : SaleInfo()
    data class OnSale(val label: String) : SaleInfo()

    fun labelText(): String = when (this) {
        is NotOnSale -> ""
        is OnSale -> label
    }

    val hasLabel: Boolean get() = this is OnSale && labelText().isNotEmpty()
    val isOnSale: Boolean get() = this is OnSale

    companion object {
        fun of(
            purchaseState: PurchaseState,
            saleState: SaleState,
            saleEndTime: ContentMeta,
        ): SaleInfo = when {
            purchaseState == PurchaseState.PURCHASED -> NotOnSale
            // An empty saleEndTime value skips the expiry check, so the sale still counts as
            // active.
            saleState != SaleState.SALE || (saleEndTime.value.isNotEmpty() && saleEndTime.isExpired) -> NotOnSale
            saleEndTime.endTimeText.isEmpty() -> OnSale("")
            else -> OnSale(MyApplication.getInstance()
                .getString(R.string.sale_end_time_prefix, saleEndTime.endTimeText))
        }
    }
}
