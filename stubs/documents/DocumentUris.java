// Stand-in for part of AndroidX DocumentFile: reads and builds the document Uris of a picked tree.
package documents;

import android.net.Uri;
import android.provider.DocumentsContract;

public class DocumentUris {

    /** The id of the folder that the tree Uri (from ACTION_OPEN_DOCUMENT_TREE) was granted for. */
    public static String getDocumentId(Uri treeUri) {
        return DocumentsContract.getTreeDocumentId(treeUri);
    }

    public static Uri buildDocumentUri(Uri treeUri, String documentId) {
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
    }
}
