// Stand-in for Google Play Billing's empty read-only list.
package com.google.android.gms.internal.play_billing;

public final class h_2 {

    public static final e_2 f = new e_2(new Object[0]);
}
