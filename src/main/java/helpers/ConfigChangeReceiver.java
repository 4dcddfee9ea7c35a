package helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.dialer.widget.DialerUtils;

/**
 * Registered by GridWidgetService for configuration changes and "com.meltara.dialerwidget.updatelist":
 * a manifest receiver never gets configuration changes. Either refreshes every widget.
 */
public final class ConfigChangeReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The intent is never read, so both broadcasts take the same path, with -1 and false
        // passed every time.
        DialerUtils.sendWidgetUpdate(context, -1, false);
    }
}
