// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener.
package n;

import billing.BillingResult;

public interface a {

    void b(BillingResult billingResult);
}
