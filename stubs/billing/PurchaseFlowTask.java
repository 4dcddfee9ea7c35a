// Stand-in for Google Play Billing's request for a buy intent: no billing service, so BILLING_UNAVAILABLE.
package billing;

import android.os.Bundle;

public class PurchaseFlowTask extends BuyIntentTask {

    public PurchaseFlowTask(BillingClient client, int apiVersion, String sku, String skuType, BillingFlowParams params, Bundle extraParams) {
        super(client, sku, skuType, apiVersion);
    }
}
