// Stand-in for Google Play Billing's PendingPurchasesParams.
package compat;

public class BillingStateHolder {
}
