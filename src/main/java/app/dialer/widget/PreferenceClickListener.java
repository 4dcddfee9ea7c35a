/*
 * Routes clicks on preference rows by their key: saving, opening store or web links, starting the
 * purchase screen, and picking a backup folder to write or read.
 */
package app.dialer.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.meltara.dialerwidget.GridWidgetService;
import com.meltara.dialerwidget.MainActivity;
import com.meltara.dialerwidget.Preferences;

public final class PreferenceClickListener implements Preference.OnPreferenceClickListener {

	public final Preferences preferences;

	public PreferenceClickListener(Preferences preferences) {
		this.preferences = preferences;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		// A preference without a key is not handled, so the click falls through to default
		// handling.
		if (key == null) return false;

		if (key.equals("save")) {
			// No return follows, and "save" matches none of the later keys, so the click still
			// reports false after finishing.
			preferences.finishWithResult();
		}
		if (key.equals("installsn")) {
			String url = "market://details?id=com.meltara.smartnotify";
			Context context = preferences.activity;
			Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
			try {
				// If no app can open the store link, the exception is swallowed and the click
				// still counts as handled.
				context.startActivity(intent);
			} catch (Exception e) {
			}
			return true;
		}
		if (key.equals("buyfull")) {
			// Opens MainActivity in a new task with the BUY extra set to true.
			Intent intent = new Intent(preferences.activity, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("BUY", true);
			try {
				preferences.startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
			return true;
		}
		// Keys with these prefixes are themselves the target URI; for example, a key holding a
		// mailto: address opens a mail app.
		if (key.startsWith("market:") || key.startsWith("mailto:") || key.startsWith("http")) {
			String url = preference.getKey();
			if (url != null) {
				Context context = preferences.activity;
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
				try {
					context.startActivity(intent);
				} catch (Exception e) {
				}
			}
			return true;
		}
		if (key.compareTo("backupsave") == 0) {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				// The folder the user picks comes back to the Preferences activity under request
				// code 15, or 16 for the read branch below.
				preferences.startActivityForResult(intent, 15);
			} catch (Exception e) {
			}
			return true;
		}
		// Reading a backup also needs premium; without it the key falls through and the click
		// returns false.
		if (key.compareTo("backupread") == 0 && GridWidgetService.premium) {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				preferences.startActivityForResult(intent, 16);
			} catch (Exception e) {
			}
			return true;
		}

		return false;
	}
}
