// Stand-in for part of AndroidX DocumentFile: tells a Uri that names one document and reads its id.
package documents;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

public class TreeUris {

    /** True when the Uri names a document (document/<id> or tree/<id>/document/<id>). */
    public static boolean isTreeUri(Context context, Uri uri) {
        return DocumentsContract.isDocumentUri(context, uri);
    }

    public static String getDocumentId(Uri documentUri) {
        return DocumentsContract.getDocumentId(documentUri);
    }
}
