/*
 * Relays the app's update broadcast to MainActivity so it refreshes its visibility;
 * PurchaseCallbacks sends this action after finding a full-version purchase. Any other action is
 * ignored.
 */
package app.dialer.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meltara.dialerwidget.MainActivity;

public final class UpdateReceiver extends BroadcastReceiver {

	public final MainActivity activity;

	public UpdateReceiver(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.meltara.dialerwidget.updatemain".equals(action)) {
			activity.updateVisibility();
		}
	}
}
