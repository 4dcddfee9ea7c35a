// Stand-in for Google Play Billing's BillingClientStateListener: set-up result and disconnection.
package billing;

public interface BillingListener {

    void onError(BillingResult billingResult);

    void onComplete();
}
