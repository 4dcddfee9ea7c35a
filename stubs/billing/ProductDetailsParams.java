// Stand-in for Google Play Billing's BillingFlowParams.ProductDetailsParams.
package billing;

import data.ContactUriResult;

public class ProductDetailsParams {

    public final ProductDetails productDetails;
    public final String offerToken;

    /**
     * No check that a product is set, unlike the library's build().
     */
    public ProductDetailsParams(ContactUriResult builder) {
        this.productDetails = (ProductDetails) builder.productDetails;
        this.offerToken = (String) builder.offerToken;
    }
}
