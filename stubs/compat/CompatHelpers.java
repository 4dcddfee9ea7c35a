// Stand-in for the AndroidX compat helper that tints a RemoteViews view's background (API 31+).
package compat;

import android.content.res.ColorStateList;
import android.widget.RemoteViews;

public class CompatHelpers {

    public static void applyBackgroundTint(RemoteViews views, int viewId, ColorStateList tint) {
        views.setColorStateList(viewId, "setBackgroundTintList", tint);
    }
}
