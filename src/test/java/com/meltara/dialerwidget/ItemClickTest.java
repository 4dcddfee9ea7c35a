/*
 * Follows clicks on grid widget items under Robolectric to the activity they start. A click is
 * replayed as the host does it. The item's fill-in intent is read from the rendered view and sent
 * through the PendingIntent template stored on the widget's grid. The main looper is then idled,
 * and the next started activity is returned. Fill-ins can also be built by hand with extras such
 * as CALL, ID, TYPE and MIMETYPE. The tests cover contact, action, new-contact and placeholder
 * rows, with and without premium.
 */
package com.meltara.dialerwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ItemClickTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private long anna;
    private int id;

    @Before
    public void setUp() {
        TestSupport.setUp();
        anna = TestSupport.addContact("Anna Bell", false, "+1 650-555-1234");
        id = TestSupport.placeWidget();
    }

    private RemoteViewsFactory grid(String dialed) {
        RemoteViewsFactory f = Robolectric.setupService(GridWidgetService.class).onGetViewFactory(
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("DIALERNUMBER", dialed));
        f.onCreate();
        f.onDataSetChanged();
        return f;
    }

    /** The launcher's part: the grid's click template, filled in by the item, is sent. */
    private Intent send(Intent fillIn) throws Exception {
        // The grid view's tag holds the click template PendingIntent; the fill-in's extras are
        // merged into it when it is sent.
        View grid = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.grid_view);
        ((PendingIntent) grid.getTag()).send(app, 0, fillIn);
        // Idling runs the work the send queued, so the started activity is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Marked as the host marks adapter items, the rendered item keeps its fill-in in a tag. */
    private Intent click(RemoteViewsFactory f, int position) throws Exception {
        RemoteViews item = f.getViewAt(position);
        item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View v = item.apply(app, null);
        // getLaunchOptions pairs the fill-in intent with options; first is the intent sent into
        // the template.
        return send(((RemoteViews.RemoteResponse) v.getTag(com.android.internal.R.id.fillInIntent)).getLaunchOptions(v).first);
    }

    private static Intent item(long person, String number) {
        // A fill-in as a contact row carries it: position 0, the contact id and the number.
        return new Intent().putExtra("POSITION", 0).putExtra("PERSON", person).putExtra("NUMBER", number);
    }

    @Test
    public void clickedItemsOpenTheQuickDialogCallMessageAndShowOrCreate() throws Exception {
        RemoteViewsFactory f = grid("266");
        Intent quick = click(f, 0);
        // Anna's row opens the quick dialog in another package, passing the contact id and her
        // number without spaces or dashes.
        assertEquals(new ComponentName("com.meltara.smartnotify", "com.meltara.smartnotify.SMSorCallDialog"), quick.getComponent());
        assertEquals(anna, quick.getLongExtra("person", 0));
        assertEquals("+16505551234", quick.getStringExtra("number"));
        // Rows 1 to 3 act on the dialed digits themselves: call, message, and show or create a
        // contact.
        Intent call = click(f, 1);
        assertEquals(Intent.ACTION_CALL + " tel:266", call.getAction() + " " + call.getData());
        Intent sms = click(f, 2);
        assertEquals(Intent.ACTION_SENDTO + " smsto:266", sms.getAction() + " " + sms.getData());
        Intent show = click(f, 3);
        assertEquals("com.android.contacts.action.SHOW_OR_CREATE_CONTACT tel:266", show.getAction() + " " + show.getData());
        // With CALL set, the stored number is called directly and nothing else starts.
        Intent callOnly = send(item(anna, "+16505551234").putExtra("CALL", true));
        assertEquals(Intent.ACTION_CALL + " tel:+16505551234", callOnly.getAction() + " " + callOnly.getData());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The not-installed broadcast opens the store details page for the dialog's package.
        new MainWidgetProvider().onReceive(app, new Intent("DIALERWIDGET.SNNOTINSTALLED"));
        assertEquals("market://details?id=com.meltara.smartnotify", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void newContactOpensThePickerForTheDialedNumber() throws Exception {
        // 12 matches no contact, so row 0 is New contact and opens the picker with the widget id
        // and the dialed digits.
        Intent picker = click(grid("12"), 0);
        assertEquals(ContactPicker.class.getName(), picker.getComponent().getClassName());
        assertEquals(id, picker.getIntExtra("WIDGETID", 0));
        assertEquals("12", picker.getStringExtra("DIALERNUMBER"));
    }

    @Test
    public void contactCardMailtoAndAppEntry() throws Exception {
        // With activity checks on, an intent starts only if some activity resolves it, so a quick
        // contact activity for content URIs is registered first.
        shadowOf(app).checkActivities(true);
        ComponentName card = new ComponentName("com.android.contacts", "QuickContactActivity");
        IntentFilter filter = new IntentFilter(ContactsContract.QuickContact.ACTION_QUICK_CONTACT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(card);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(card, filter);
        // A fill-in without TYPE opens the contact's quick contact card by its content URI.
        Intent shown = send(item(anna, "+16505551234"));
        assertEquals(ContactsContract.QuickContact.ACTION_QUICK_CONTACT, shown.getAction());
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, anna), shown.getData());
        shadowOf(app).checkActivities(false);

        // TYPE 1 views the number as a mailto address.
        Intent mail = send(item(anna, "anna@example.com").putExtra("ID", 2).putExtra("TYPE", 1));
        assertEquals(Intent.ACTION_VIEW + " mailto:anna@example.com", mail.getAction() + " " + mail.getData());

        String mime = "vnd.android.cursor.item/vnd.org.telegram.messenger.android.profile";
        // TYPE 5 views the data row named by ID as a content URI, typed with MIMETYPE and limited
        // to PACKAGENAME; the test first adds such a row for Anna.
        TestSupport.addData(anna, mime, "4711", 0, "org.telegram.messenger");
        Intent view = send(item(anna, "4711").putExtra("ID", 2).putExtra("TYPE", 5)
                .putExtra("MIMETYPE", mime).putExtra("PACKAGENAME", "org.telegram.messenger"));
        assertEquals(Intent.ACTION_VIEW + " content://com.android.contacts/data/2 " + mime + " org.telegram.messenger",
                view.getAction() + " " + view.getData() + " " + view.getType() + " " + view.getPackage());
    }

    @Test
    public void liteRowsFromFiveShowThePremiumNotice() throws Exception {
        for (int i = 1; i <= 5; i++) {
            TestSupport.addContact("Carl " + i, false, "+1 555 000 100" + i);
        }
        RemoteViewsFactory f = grid("555");
        // Row 4, the fifth, still opens the dialog; row 5 is the placeholder and opens
        // MainActivity with the premium_feature toast id and nothing else.
        assertEquals("com.meltara.smartnotify", click(f, 4).getComponent().getPackageName());
        Intent notice = click(f, 5);
        assertEquals(MainActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals(R.string.premium_feature, notice.getIntExtra("TOASTID", 0));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The action rows follow the placeholder, so row 6 is Call.
        assertEquals(Intent.ACTION_CALL, click(f, 6).getAction());
        GridWidgetService.premium = true;
        // With premium, row 5 is Carl 5 and opens the dialog.
        assertEquals("com.meltara.smartnotify", click(grid("555"), 5).getComponent().getPackageName());
    }
}
