// Stand-in for Google Play Billing's one-time purchase offer of a product.
package billing;

public class OfferDetails {

    public final String offerToken;

    public OfferDetails(String offerToken) {
        this.offerToken = offerToken;
    }
}
