// Stand-in for AndroidX DocumentFile's document of a picked tree: the context to resolve it with and its Uri.
package documents;

import android.content.Context;
import android.net.Uri;

public class DocumentFile {

    public final Context context;
    public final Uri uri;

    /** kind and flag are the shrunk library's own tags; nothing here reads them. */
    public DocumentFile(Context context, Uri uri, int kind, boolean flag) {
        this.context = context;
        this.uri = uri;
    }
}
