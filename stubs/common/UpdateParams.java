// Stand-in for Google Play Billing's subscription-update params, also used as an acknowledge listener that ignores the answer.
package common;

import billing.BillingResult;

import n.a;

public class UpdateParams implements a {

    @Override
    public void b(BillingResult billingResult) {
    }
}
