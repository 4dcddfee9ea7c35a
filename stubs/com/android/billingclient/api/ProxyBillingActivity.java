// Stand-in for Google Play Billing's activity that shows the buy intent; the stand-in never hands it one.
package com.android.billingclient.api;

import android.app.Activity;

public class ProxyBillingActivity extends Activity {
}
