// Stand-in for Google Play Billing's request for a buy intent: no billing service, so BILLING_UNAVAILABLE.
package billing;

import android.os.Bundle;

import java.util.concurrent.Callable;

public class PurchaseFlowTask implements Callable<Bundle> {

    public PurchaseFlowTask(BillingClient client, int apiVersion, String sku, String skuType, BillingFlowParams params, Bundle extraParams) {
    }

    @Override
    public Bundle call() {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BillingErrors.billingUnavailable.responseCode);
        bundle.putString("DEBUG_MESSAGE", BillingErrors.billingUnavailable.debugMessage);
        return bundle;
    }
}
