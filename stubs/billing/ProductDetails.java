// Stand-in for Google Play Billing's ProductDetails, read from its JSON; the stand-in client fetches none.
package billing;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetails {

    public final JSONObject productJson;
    public final String productId;
    public final String productType;
    public final String offerIdToken;
    public final String serializedDocId;
    public final OfferDetails offerDetails;
    public Object subscriptionOfferDetails;

    public ProductDetails(String json) throws JSONException {
        productJson = new JSONObject(json);
        productId = productJson.optString("productId");
        productType = productJson.optString("type");
        offerIdToken = productJson.optString("offerIdToken");
        serializedDocId = productJson.optString("serializedDocId");
        // The offer comes from a top-level offerToken key here, where the library reads a
        // oneTimePurchaseOfferDetails object.
        offerDetails = productJson.has("offerToken") ? new OfferDetails(productJson.optString("offerToken")) : null;
    }

    public OfferDetails getOfferDetails() {
        return offerDetails;
    }
}
