// Stand-in for Google Play Billing's AcknowledgePurchaseParams: the purchase token to acknowledge.
package ui;

public class ViewSwapListener {

    public String purchaseToken;

    public ViewSwapListener(int kind, boolean unused) {
    }
}
