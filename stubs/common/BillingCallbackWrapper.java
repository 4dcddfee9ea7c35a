// Stand-in for Google Play Billing's timeout callback of a query: reports the timeout with no products or purchases.
package common;

import app.dialer.widget.PurchaseCallbacks;
import app.dialer.widget.PurchaseLauncher;

import billing.BillingClient;
import billing.BillingErrors;
import billing.BillingListener;
import billing.BillingResultFactory;

import com.google.android.gms.internal.play_billing.h_2;

import java.util.ArrayList;

public class BillingCallbackWrapper implements Runnable {

    public final BillingClient client;
    public final BillingListener listener;
    public final int kind;

    public BillingCallbackWrapper(BillingClient client, BillingListener listener, int kind, boolean unused) {
        this.client = client;
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void run() {
        client.logEvent(BillingResultFactory.create(24, kind, BillingErrors.timeoutError));
        if (kind == 3) {
            ((PurchaseLauncher) listener).launchBillingFlow(new ArrayList());
        } else {
            ((PurchaseCallbacks) listener).handlePurchases(BillingErrors.timeoutError, h_2.f);
        }
    }
}
