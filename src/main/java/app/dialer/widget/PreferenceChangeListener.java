/*
 * Keeps preference summaries current: on every shared-preference change, the Preferences screen
 * looks up the preference with the changed key and refreshes its summary.
 */
package app.dialer.widget;

import android.content.SharedPreferences;

import com.meltara.dialerwidget.Preferences;

public final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

	public final Preferences preferences;

	public PreferenceChangeListener(Preferences preferences) {
		this.preferences = preferences;
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		preferences.updateSummary(preferences.findPreference(key));
	}
}
