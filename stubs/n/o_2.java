// Stand-in for Google Play Billing's purchases query: no billing service, so BILLING_UNAVAILABLE and no purchases.
package n;

import app.dialer.widget.PurchaseCallbacks;

import billing.BillingClient;
import billing.BillingErrors;

import com.google.android.gms.internal.play_billing.h_2;

import java.util.concurrent.Callable;

public class o_2 implements Callable<Object> {

    public final PurchaseCallbacks callbacks;

    public o_2(BillingClient client, PurchaseCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public Object call() {
        callbacks.handlePurchases(BillingErrors.billingUnavailable, h_2.f);
        return null;
    }
}
