// Stand-in for Google Play Billing's product-details query: no billing service, so no products.
package n;

import app.dialer.widget.PurchaseLauncher;

import billing.BillingClient;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class l implements Callable<Object> {

    public final PurchaseLauncher launcher;

    public l(BillingClient client, j_2 params, PurchaseLauncher launcher, int kind) {
        this.launcher = launcher;
    }

    @Override
    public Object call() {
        launcher.launchBillingFlow(new ArrayList());
        return null;
    }
}
