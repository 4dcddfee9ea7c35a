// Stand-in for Google Play Billing's log-event builder: the event is a plain line of text.
package billing;

public final class BillingResultFactory {

    public static String create(int reason, int operation, BillingResult result) {
        return "reason " + reason + ", operation " + operation + ": " + result.responseCode + " " + result.debugMessage;
    }
}
