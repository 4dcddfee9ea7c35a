/*
 * Checks how the paid state is reached: the buy button under Robolectric, the trial timestamp kept
 * in a widget's preferences under fvt, and purchases reported to PurchaseCallbacks. Constructing a
 * ContactWidgetStore reads fvt and sets the static GridWidgetService flags, so each case uses its
 * own widget id and preference file. Broadcasts recorded by the shadow application show whether
 * the main update was sent.
 */
package app.dialer.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import billing.BillingResult;
import com.android.billingclient.api.Purchase;
import com.meltara.dialerwidget.GridWidgetService;
import com.meltara.dialerwidget.MainActivity;
import com.meltara.dialerwidget.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * One hour in milliseconds, used to age the trial timestamp.
     */
    private static final long HOUR = 3600000L;
    private final Context ctx = TestSupport.context();

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    private SharedPreferences prefs(int id) {
        return ctx.getSharedPreferences("DIALERWIDGETPREFS-" + id, 0);
    }

    private static Purchase purchase(int state) throws Exception {
        // Purchase reads purchaseState 4 from its JSON as pending, and other values such as 1 as
        // purchased.
        return new Purchase("{\"productId\":\"full_version\",\"purchaseState\":" + state + ",\"acknowledged\":true}");
    }

    /**
     * True if any broadcast recorded so far had the updatemain action; the record is not cleared,
     * so a test can only see it turn on.
     */
    private boolean updateSent() {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.meltara.dialerwidget.updatemain".equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void buyEndsInBillingErrorUnpaid() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.buy).performClick();
        // With no billing service in the test, the purchase flow ends in the billing_error toast
        // formatted with 3, and the buy layout stays visible.
        assertEquals(ctx.getString(R.string.billing_error, 3), ShadowToast.getTextOfLatestToast());
        assertFalse(GridWidgetService.premium);
        assertEquals(View.VISIBLE, a.findViewById(R.id.buyLayout).getVisibility());
    }

    @Test
    public void startUpStateAndTrialWindow() {
        // A first store for a widget without fvt leaves both flags off and writes an fvt value.
        new ContactWidgetStore(ctx, 1, false);
        assertFalse(GridWidgetService.premium);
        assertFalse(GridWidgetService.debugMode);
        assertTrue(prefs(1).contains("fvt"));

        // An fvt set one hour ago turns premium on and is kept unchanged.
        long recent = System.currentTimeMillis() - HOUR;
        prefs(2).edit().putLong("fvt", recent).commit();
        new ContactWidgetStore(ctx, 2, false);
        assertTrue(GridWidgetService.premium);
        assertEquals(recent, prefs(2).getLong("fvt", 0));

        // An fvt 25 hours old is reset to 0.
        prefs(3).edit().putLong("fvt", System.currentTimeMillis() - 25 * HOUR).commit();
        new ContactWidgetStore(ctx, 3, false);
        assertEquals(0, prefs(3).getLong("fvt", -1));
    }

    @Test
    public void reportedPurchaseUnlocksUnlessPending() throws Exception {
        ContactWidgetStore store = new ContactWidgetStore(ctx, 4, false);
        PurchaseCallbacks callbacks = new PurchaseCallbacks(store, ctx);
        // Response code 0 with a pending purchase neither unlocks nor broadcasts.
        callbacks.handlePurchases(new BillingResult(0, ""), Arrays.asList(purchase(4)));
        assertFalse(GridWidgetService.premium);
        assertFalse(updateSent());

        // A purchased item sets premium and unlocked, writes a positive fvt and sends the update
        // broadcast.
        callbacks.handlePurchases(new BillingResult(0, ""), Arrays.asList(purchase(1)));
        assertTrue(GridWidgetService.premium && GridWidgetService.unlocked);
        assertTrue(prefs(4).getLong("fvt", 0) > 0);
        assertTrue(updateSent());
    }
}
