package app.dialer.widget;

import android.content.SharedPreferences;
import android.preference.Preference;

import com.meltara.dialerwidget.Preferences;

public final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

	public final Preferences preferences;

	public PreferenceChangeListener(Preferences preferences) {
		this.preferences = preferences;
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		Preferences p = preferences;
		Preference pref = p.findPreference(key);
		String[] requiredPermissions = Preferences.requiredPermissions;
		p.updateSummary(pref);
	}
}
