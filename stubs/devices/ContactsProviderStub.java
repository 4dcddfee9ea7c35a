// Stand-in for the device's contacts provider (authority com.android.contacts) under Robolectric, kept in SQLite.
package devices;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

/**
 * Not in the manifest: a test or the start command registers it with
 * Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY) and fills it
 * through the ContentResolver:
 * insert(Contacts.CONTENT_URI, {display_name, starred}) gives contacts/<id>;
 * insert(Data.CONTENT_URI, {contact_id, mimetype, data1..data5, is_super_primary, account_type}) adds a
 * phone number, e-mail or app row to that contact.
 * Data rows read display_name, sort_key and starred from their contact. There are no photos.
 */
public class ContactsProviderStub extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACT_ID = 2;
    private static final int CONTACT_PHOTO = 3;
    private static final int DATA = 4;
    private static final int PHONE_LOOKUP = 5;

    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        matcher.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT_ID);
        matcher.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        matcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
        matcher.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // no name: the database lives in memory for as long as the provider
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " display_name TEXT, starred INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " contact_id INTEGER NOT NULL, mimetype TEXT,"
                        + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT,"
                        + " is_super_primary INTEGER NOT NULL DEFAULT 0, account_type TEXT)");
                // sort_key is display_name unchanged here, while the device's provider derives it
                // for the locale, so sorting by it follows the plain name.
                db.execSQL("CREATE VIEW view_data AS SELECT data._id AS _id, contact_id, mimetype,"
                        + " contacts.display_name AS display_name, contacts.display_name AS sort_key,"
                        + " data1, data2, data3, data4, data5, contacts.starred AS starred,"
                        + " is_super_primary, account_type"
                        + " FROM data JOIN contacts ON contacts._id = data.contact_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();

        switch (matcher.match(uri)) {
            case CONTACTS:
                return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACT_ID:
                return db.query("contacts", projection,
                        DatabaseUtils.concatenateWhere(selection, "_id=?"),
                        DatabaseUtils.appendSelectionArgs(selectionArgs,
                                new String[]{String.valueOf(ContentUris.parseId(uri))}),
                        null, null, sortOrder);
            case CONTACT_PHOTO:
                // no photo is stored: openContactPhotoInputStream reads no row and returns null
                return new MatrixCursor(projection);
            case DATA:
                return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONE_LOOKUP:
                return lookupPhone(db, uri.getLastPathSegment(), projection);
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    /** Phone rows whose number PhoneNumberUtils.compare (as the device is set) finds equal; _id is the contact's. */
    private Cursor lookupPhone(SQLiteDatabase db, String number, String[] projection) {
        MatrixCursor result = new MatrixCursor(projection);
        Cursor c = db.query("view_data",
                new String[]{"contact_id", "data1", "data3", "data2"},
                "mimetype=?", new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE},
                null, null, "_id");

        try {
            while (c.moveToNext()) {
                if (PhoneNumberUtils.compare(getContext(), c.getString(1), number)) {
                    result.newRow()
                            .add("_id", c.getLong(0))
                            .add("number", c.getString(1))
                            .add("label", c.getString(2))
                            .add("type", c.getString(3));
                }
            }
        } finally {
            c.close();
        }

        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();

        switch (matcher.match(uri)) {
            // Rows go straight into contacts, and data rows carry contact_id; the device's
            // provider refuses inserts on Contacts.CONTENT_URI and ties data rows to a raw
            // contact.
            case CONTACTS:
                return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                        db.insertOrThrow("contacts", null, values));
            case DATA:
                return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI,
                        db.insertOrThrow("data", null, values));
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, where the device's provider gives each Uri its MIME type.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates and deletes throw here; the device's provider carries them out.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
