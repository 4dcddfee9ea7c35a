// Stand-in for Google Play Billing's PurchasesUpdatedListener.
package billing;

import java.util.List;

public interface BillingBroadcastCallback {

    void onPurchasesUpdated(BillingResult billingResult, List purchases);
}
