// Stand-in for the device's document storage provider (a picked folder tree) under Robolectric, backed by real folders.
package devices;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Not in the manifest: a test or the start command registers it with
 * Robolectric.setupContentProvider(DocumentsProviderStub.class, AUTHORITY) and hands the app
 * DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getPath()) as the picked tree.
 * A document id is the file's path. It answers what a tree's user sends through DocumentsContract:
 * a tree's children and one document (document_id, _display_name), createDocument, and openFile to
 * write ("w") and to read ("r").
 */
public class DocumentsProviderStub extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        File file = new File(DocumentsContract.getDocumentId(uri));
        MatrixCursor result = new MatrixCursor(projection);

        // tree/<id>/document/<id>/children lists the folder, any other document Uri the document itself
        if ("children".equals(uri.getLastPathSegment())) {
            for (File child : file.listFiles()) {
                addRow(result, child);
            }
        } else {
            addRow(result, file);
        }

        return result;
    }

    private static void addRow(MatrixCursor result, File file) {
        result.newRow()
                .add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, file.getPath())
                .add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, file.getName());
    }

    /** DocumentsContract.createDocument calls "android:createDocument" with the parent's Uri under "uri". */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"android:createDocument".equals(method))
            return super.call(method, arg, extras);

        Uri parentUri = extras.getParcelable("uri", Uri.class);
        File file = new File(DocumentsContract.getDocumentId(parentUri),
                extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME));

        try {
            // An existing file is reused, where the device's storage provider picks a fresh name
            // such as "name (1)".
            file.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create " + file, e);
        }

        Bundle out = new Bundle();
        out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parentUri, file.getPath()));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Always null; the device's provider gives each document's MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
