// Stand-in for Google Play Billing's ProductDetailsParams builder: the product and its offer token.
package data;

public class ContactUriResult {

    public Object productDetails;
    public Object offerToken;

    public ContactUriResult(int kind, boolean unused) {
    }
}
