// Stand-in for Google Play Billing's QueryProductDetailsParams.Product.
package n;

public class k {
}
