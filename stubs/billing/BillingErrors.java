// Stand-in for Google Play Billing's fixed results (response codes as the library documents them).
package billing;

public final class BillingErrors {

    public static final BillingResult success = new BillingResult(0, "");
    public static final BillingResult genericError = new BillingResult(-1, "Service connection is disconnected.");
    public static final BillingResult billingUnavailable = new BillingResult(3, "Billing service unavailable on device.");
    public static final BillingResult timeoutError = new BillingResult(-3, "Timeout communicating with service.");
    public static final BillingResult noListenerError = new BillingResult(5, "No purchases updated listener is set.");
    public static final BillingResult invalidProductType = new BillingResult(5, "Invalid product type.");
    public static final BillingResult subscriptionsUnsupported = new BillingResult(-2, "Subscriptions are not supported.");
    public static final BillingResult extraParamsUnsupported = new BillingResult(-2, "Extra params are not supported.");
    public static final BillingResult multiItemUnsupported = new BillingResult(-2, "Multi-item purchases are not supported.");
    public static final BillingResult productDetailsUnsupported = new BillingResult(-2, "Product details are not supported.");
    public static final BillingResult offerTokenRequired = new BillingResult(-2, "Offer tokens are not supported.");

    public static BillingResult fromResponse(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }
}
