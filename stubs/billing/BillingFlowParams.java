// Stand-in for Google Play Billing's BillingFlowParams.
package billing;

import com.google.android.gms.internal.play_billing.e_2;

import common.UpdateParams;

import java.util.ArrayList;

/**
 * No builder here, so nothing requires products, unlike the library.
 */
public class BillingFlowParams {

    public boolean packageNamePresent;
    public UpdateParams updateParams;
    public ArrayList<String> skuList;
    public e_2 productDetailsList;
}
