/*
 * Pairs a Play Billing BillingResult with an untyped purchase list. Both are final fields set once
 * by the constructor, which takes the BillingResult first and stores the list as given.
 */
package unnamed;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public final class PurchasesResult
{
    public final List purchases;
    public final BillingResult billingResult;

    public PurchasesResult(BillingResult billingResult, List purchases)
    {
        this.purchases = purchases;
        this.billingResult = billingResult;
    }

    public final BillingResult getBillingResult()
    {
        return billingResult;
    }

    public final List getPurchases()
    {
        return purchases;
    }
}
