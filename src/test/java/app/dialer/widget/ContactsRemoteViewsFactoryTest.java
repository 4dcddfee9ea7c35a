/*
 * Drives the grid widget's RemoteViewsFactory under Robolectric with two contacts and one placed
 * widget, and checks which rows it produces for each dialed string. Each helper builds a fresh
 * factory through GridWidgetService with the widget id added and loads it. It then inflates the
 * rows so their texts, visibilities and avatar bitmaps can be read. The tests cover keypad-letter
 * and digit matching, the minimum lengths, entries stored in the widget's preferences, the starred
 * list shown when nothing is dialed, and the placeholder row shown without premium.
 */
package app.dialer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltara.dialerwidget.GridWidgetService;
import com.meltara.dialerwidget.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsRemoteViewsFactoryTest {
    /**
     * Row id of the starred contact, needed to write preference entries that point at it.
     */
    private long bob;
    private int id;

    @Before
    public void setUp() {
        TestSupport.setUp();
        // Anna is not starred; Bob, added second, is starred and is the only contact the
        // empty-dial list shows.
        TestSupport.addContact("Anna Bell", false, "+1 650-555-1234");
        bob = TestSupport.addContact("Bob Stone", true, "+44 20 7946 0000");
        id = TestSupport.placeWidget();
    }

    private ContactsRemoteViewsFactory factory(String dialed) {
        return factory(new Intent().putExtra("DIALERNUMBER", dialed));
    }

    private ContactsRemoteViewsFactory factory(Intent intent) {
        ContactsRemoteViewsFactory f = (ContactsRemoteViewsFactory) Robolectric.setupService(GridWidgetService.class)
                .onGetViewFactory(intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // The factory is created and then loaded, as a host does, before any getCount or getViewAt
        // call.
        f.onCreate();
        f.onDataSetChanged();
        return f;
    }

    private static View item(ContactsRemoteViewsFactory f, int position) {
        // Applying the RemoteViews to the test context with no parent inflates a real view whose
        // children can be looked up.
        return f.getViewAt(position).apply(TestSupport.context(), null);
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    private String names(String dialed) {
        return names(factory(dialed));
    }

    private static String names(ContactsRemoteViewsFactory f) {
        // Each name ends with a bar, so an empty string means no rows, and the result compares
        // whole lists, order included.
        String names = "";
        for (int i = 0; i < f.getCount(); i++) {
            names += text(item(f, i), R.id.item_name) + "|";
        }
        return names;
    }

    /** The yellow star drawn at the top centre of the avatar differs from the avatar beside it. */
    private static boolean badge(View item) {
        // Both pixels are taken one sixth down from the top; a plain avatar has the same colour at
        // the centre and at a quarter of the width, so a difference shows the star.
        Bitmap b = ((BitmapDrawable) ((ImageView) item.findViewById(R.id.item_image)).getDrawable()).getBitmap();
        int y = b.getHeight() / 6;
        return b.getPixel(b.getWidth() / 2, y) != b.getPixel(b.getWidth() / 4, y);
    }

    @Test
    public void dialedLettersFindTheContactThenCallMessageAndSearch() {
        // 266 spells ANN on the phone keypad, so only Anna matches, followed by the three fixed
        // action rows.
        assertEquals("Anna Bell|Call|Message|Search|", names("266"));
    }

    @Test
    public void nothingDialedDrawsTheStarredContacts() {
        ContactsRemoteViewsFactory f = factory("");
        assertEquals(1, f.getCount());
        View bobItem = item(f, 0);
        assertEquals("Bob Stone", text(bobItem, R.id.item_name));
        assertEquals("Mobile: +44 20 7946 0000", text(bobItem, R.id.contact_number));
        // The starred row carries the star, while Anna's row found by 266 does not.
        assertTrue(badge(bobItem));
        assertEquals(View.VISIBLE, bobItem.findViewById(R.id.item_call).getVisibility());
        assertEquals(View.VISIBLE, bobItem.findViewById(R.id.item_message).getVisibility());
        assertFalse(badge(item(factory("266"), 0)));
    }

    @Test
    public void aListWithoutDialedNumberIsShownStoredAndRestored() {
        // A CONTACTS extra without DIALERNUMBER lists the number it holds; the plain intent that
        // follows lists the same, so the list is kept between factories.
        assertEquals("Anna Bell|", names(factory(new Intent().putExtra("CONTACTS", "+16505551234"))));
        assertEquals("Anna Bell|", names(factory(new Intent())));
    }

    @Test
    public void nothingBeforeThreeCharactersOrSevenAfterPlus() {
        // With a leading plus, six characters list nothing and seven find Anna.
        assertEquals("", names("+16505"));
        assertEquals("Anna Bell|Call|Message|Search|", names("+165055"));
    }

    @Test
    public void namesMatchAcrossWordsWithoutAccentsAndInCyrillic() {
        TestSupport.addContact("Zo\u00eb \u00c5ngstr\u00f6m", false, "+49 30 1111111");
        TestSupport.addContact("\u0418\u0432\u0430\u043d \u041f\u0435\u0442\u0440\u043e\u0432", false, "+7 495 3333333");
        // 9632 covers Zoë plus the Å of the next word, so accents are dropped and matching runs
        // across the space.
        assertEquals("Zo\u00eb \u00c5ngstr\u00f6m|Call|Message|Search|", names("9632"));
        assertEquals("\u0418\u0432\u0430\u043d \u041f\u0435\u0442\u0440\u043e\u0432|Call|Message|Search|", names("4225"));
    }

    @Test
    public void numbersMatchByDigitsAndTheirOwnNumberLeavesSearchOut() {
        // 7946 occurs inside Bob's number; dialing Anna's whole number leaves out the Search row.
        assertEquals("Bob Stone|Call|Message|Search|", names("7946"));
        assertEquals("Anna Bell|Call|Message|", names("6505551234"));
    }

    @Test
    public void oneOrTwoDigitsListTheEntriesStoredForThemAndNewContact() {
        // Two entries for Bob are written straight into this widget's preferences: slot 0 stored
        // under 2 and slot 1 under 26.
        SharedPreferences.Editor prefs = TestSupport.context().getSharedPreferences("DIALERWIDGETPREFS-" + id, 0).edit();
        String[] dialed = {"2", "26"};
        for (int i = 0; i < 2; i++) {
            prefs.putInt("CONTACT" + i, i).putString("DIALERNUMBER" + i, dialed[i]).putInt("PERSON" + i, (int) bob)
                    .putInt("TYPE" + i, 0).putString("NUMBER" + i, "+442079460000");
        }
        prefs.commit();
        // Dialing 26 lists Bob once before New contact, with no Call, Message or Search rows; 62,
        // with nothing stored, lists New contact alone.
        assertEquals("Bob Stone|New contact|", names("26"));
        assertEquals("New contact|", names("62"));
    }

    @Test
    public void liteShowsAPlaceholderFromRowFive() {
        for (int i = 1; i <= 5; i++) {
            TestSupport.addContact("Carl " + i, false, "+1 555 000 100" + i);
        }
        // Six contacts match 555; without premium the sixth row becomes the Full version
        // placeholder, and setting the static premium flag lists Carl 5 there instead.
        assertEquals("Anna Bell|Carl 1|Carl 2|Carl 3|Carl 4|Full version|Call|Message|Search|", names("555"));
        GridWidgetService.premium = true;
        assertEquals("Anna Bell|Carl 1|Carl 2|Carl 3|Carl 4|Carl 5|Call|Message|Search|", names("555"));
    }
}
