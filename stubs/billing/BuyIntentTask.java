// Stand-in for Google Play Billing's legacy buy-intent request: no billing service, so BILLING_UNAVAILABLE.
package billing;

import android.os.Bundle;

import java.util.concurrent.Callable;

public class BuyIntentTask implements Callable<Bundle> {

    public BuyIntentTask(BillingClient client, String sku, String skuType, int apiVersion) {
    }

    @Override
    public Bundle call() {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BillingErrors.billingUnavailable.responseCode);
        bundle.putString("DEBUG_MESSAGE", BillingErrors.billingUnavailable.debugMessage);
        return bundle;
    }
}
