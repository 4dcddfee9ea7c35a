// Stand-in for Google Play Billing's QueryProductDetailsParams: the products asked for.
package n;

import com.google.android.gms.internal.play_billing.e_2;

public class j_2 {

    public e_2 a;
}
