/*
 * Screen callbacks that StorePresenterPurchase uses to hide its indicator, refresh coins, show
 * dialogs and load URLs.
 */
package com.ixvano.android.danimeapp.presentation.store

import java.net.URL

interface StorePresenterPurchaseDelegate {
    fun hideIndicator()
    fun updatePurchaseCoin()
    fun showRestoreSuccessDialog(url: URL)
    fun loadChangeTypeUrl(url: URL)
    fun showPurchaseErrorDialog(messeage: String, code: String)
}
