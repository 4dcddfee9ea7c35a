package support;

import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract;

import com.meltara.dialerwidget.GridWidgetService;
import com.meltara.dialerwidget.MainWidgetProvider;
import com.meltara.dialerwidget.R;

import devices.ContactsProviderStub;
import devices.DocumentsProviderStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** What the tests share: the device's providers, contacts, a placed widget, and the app's static state. */
public final class TestSupport {
    /**
     * Mime types of the contact data rows the tests add.
     */
    public static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    public static final String EMAIL = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;

    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers the contacts and documents stand-ins and clears the static state that outlives a test. */
    public static void setUp() {
        // These statics outlive a test in the same process, so each test resets them.
        GridWidgetService.premium = false;
        GridWidgetService.unlocked = false;
        GridWidgetService.debugMode = false;
        GridWidgetService.receiverRegistered = false;
        // -1 means no theme mode has been seen yet.
        MainWidgetProvider.lastThemeMode = -1;
        // The providers are registered again for every test.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(DocumentsProviderStub.class, DocumentsProviderStub.AUTHORITY);
    }

    /** Adds a contact with its phone numbers and returns its id. */
    public static long addContact(String name, boolean starred, String... numbers) {
        ContentResolver resolver = context().getContentResolver();
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("starred", starred ? 1 : 0);
        long id = ContentUris.parseId(resolver.insert(ContactsContract.Contacts.CONTENT_URI, contact));
        for (String number : numbers) {
            // data2 2 is Phone.TYPE_MOBILE.
            addData(id, PHONE, number, 2, null);
        }
        return id;
    }

    /** Adds a data row (phone, e-mail or an app's row) to a contact. */
    public static void addData(long contactId, String mimeType, String data1, int data2, String accountType) {
        ContentValues data = new ContentValues();
        data.put("contact_id", contactId);
        data.put("mimetype", mimeType);
        data.put("data1", data1);
        data.put("data2", data2);
        data.put("account_type", accountType);
        context().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, data);
    }

    /** Places one widget as the launcher does; the provider's onUpdate builds it. */
    public static int placeWidget() {
        // The widget is placed with the widget_grid_3 layout.
        return Shadows.shadowOf(AppWidgetManager.getInstance(context()))
                .createWidget(MainWidgetProvider.class, R.layout.widget_grid_3);
    }
}
