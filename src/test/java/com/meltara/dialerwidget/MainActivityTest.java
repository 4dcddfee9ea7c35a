/*
 * Drives MainActivity under Robolectric and checks what it shows and what it starts. Each test
 * builds an activity through start or an ActivityController. It then acts through clicks, intent
 * extras, broadcasts or direct onPurchasesUpdated calls, and reads view visibility, started
 * intents and toasts back from Robolectric's shadows. setUp resets the shared static flags first,
 * so a test that sets GridWidgetService.premium does not carry it into the next. Tests that need
 * premium set it before the call that reads it.
 */
package com.meltara.dialerwidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import billing.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context ctx = TestSupport.context();

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    /**
     * setup runs create, start and resume, so the returned activity has already handled the extras
     * of the given intent.
     */
    private MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Checks a pair of views that swap places: the first must be VISIBLE and the second GONE, not
     * merely INVISIBLE.
     */
    private void assertShows(MainActivity a, int shown, int hidden) {
        assertEquals(View.VISIBLE, a.findViewById(shown).getVisibility());
        assertEquals(View.GONE, a.findViewById(hidden).getVisibility());
    }

    /**
     * Takes the oldest intent the application has started and removes it, so consecutive calls
     * return starts in the order they happened.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void launcherScreenListsWidgetsAndOpensScreens() {
        AppWidgetManager wm = AppWidgetManager.getInstance(ctx);
        // The test later expects the pin button to show and a third widget to appear after
        // clicking it.
        shadowOf(wm).setRequestPinAppWidgetSupported(true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertShows(a, R.id.emptyLabel, R.id.userMessage);
        // With no widgets yet, the empty label shows and the activity has asked for a permission
        // with request code 1.
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);

        int id = TestSupport.placeWidget();
        // The second widget gets no OWN flag, so only the first is listed and the child count
        // below is 1, not 2.
        TestSupport.placeWidget();
        ctx.getSharedPreferences("DIALERWIDGETPREFS-" + id, 0).edit()
                .putBoolean("OWN", true).putString("widgetname", "Home").commit();
        // Pausing and resuming makes the activity rebuild its list from the widgets now placed.
        c.pause().resume();
        assertEquals(1, ((LinearLayout) a.findViewById(R.id.list)).getChildCount());
        // Each widget's button has view id 1000 plus the widget id, so a widget with id 5 would be
        // found as 1005.
        Button button = a.findViewById(1000 + id);
        assertEquals("1. Home", button.getText().toString());
        assertShows(a, R.id.pinBtn, R.id.emptyLabel);

        button.performClick();
        Intent settings = nextStarted();
        assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
        assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        a.findViewById(R.id.help).performClick();
        // The help button opens a screen whose widget id extra is 0 rather than a placed widget's
        // id.
        assertEquals(0, nextStarted().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        a.findViewById(R.id.mngContactsBtn).performClick();
        Intent contacts = nextStarted();
        assertEquals(Intent.ACTION_VIEW, contacts.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, contacts.getData());
        a.findViewById(R.id.pinBtn).performClick();
        // The two widgets placed above plus the one pinned by the click make three.
        assertEquals(3, wm.getAppWidgetIds(new ComponentName(ctx, MainWidgetProvider.class)).length);
    }

    @Test
    public void toastAndBuyExtras() {
        start(new Intent(ctx, MainActivity.class).putExtra("TOASTID", R.string.premium_feature));
        assertEquals(ctx.getString(R.string.premium_feature), ShadowToast.getTextOfLatestToast());

        MainActivity a = start(new Intent(ctx, MainActivity.class).putExtra("BUY", true));
        // In lite mode, BUY shows the billing error toast formatted with 3 and removes BUY from
        // the activity's intent.
        assertEquals(ctx.getString(R.string.billing_error, 3), ShadowToast.getTextOfLatestToast());
        assertFalse(a.getIntent().hasExtra("BUY"));

        // Once premium, BUY shows no toast at all; reset clears the earlier toasts so the count
        // starts at zero.
        GridWidgetService.premium = true;
        ShadowToast.reset();
        start(new Intent(ctx, MainActivity.class).putExtra("BUY", true));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void updateBroadcastShowsThankYou() {
        MainActivity a = start(new Intent(ctx, MainActivity.class));
        assertShows(a, R.id.buyLayout, R.id.userMessage);
        GridWidgetService.premium = true;
        // The updatemain broadcast is delivered only when the main looper runs, hence the idle
        // before checking that the user message replaced the buy layout.
        ctx.sendBroadcast(new Intent("com.meltara.dialerwidget.updatemain"));
        shadowOf(Looper.getMainLooper()).idle();
        assertShows(a, R.id.userMessage, R.id.buyLayout);
    }

    @Test
    public void reportedPurchaseUnlocksUnlessPending() throws Exception {
        MainActivity a = start(new Intent(ctx, MainActivity.class));
        // A full_version purchase with state 4 leaves premium off and keeps the buy layout on
        // screen.
        a.onPurchasesUpdated(new BillingResult(0, ""), Arrays.asList(new Purchase(
                "{\"productId\":\"full_version\",\"purchaseState\":4,\"acknowledged\":true}")));
        assertFalse(GridWidgetService.premium);
        assertShows(a, R.id.buyLayout, R.id.userMessage);

        // Response code 1 with a null purchase list shows the user-cancelled toast.
        a.onPurchasesUpdated(new BillingResult(1, ""), null);
        assertEquals(ctx.getString(R.string.dw_user_cancelled), ShadowToast.getTextOfLatestToast());

        a.onPurchasesUpdated(new BillingResult(0, ""), Arrays.asList(new Purchase(
                "{\"productId\":\"full_version\",\"purchaseState\":1,\"acknowledged\":true}")));
        // State 1 for full_version sets both premium and unlocked and swaps the buy layout for the
        // user message.
        assertTrue(GridWidgetService.premium && GridWidgetService.unlocked);
        assertShows(a, R.id.userMessage, R.id.buyLayout);
    }
}
