// Stand-in for Google Play Billing's holder of the purchases-updated listener.
package billing;

public class ListenerHolder {

    public final BillingBroadcastCallback listener;

    public ListenerHolder(BillingBroadcastCallback listener) {
        this.listener = listener;
    }
}
