/*
 * Carries a preference's saved state together with the dialog's own bundle through a Parcel. The
 * Parcel constructor reads the bundle after the base state, in the same order writeToParcel writes
 * it.
 */
package app.dialer.widget;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

public final class SavedState extends Preference.BaseSavedState {

	public Bundle dialogBundle;

	public SavedState(Parcelable superState) {
		super(superState);
	}

	public SavedState(Parcel source) {
		super(source);
		// The class's own loader is passed so that the bundle's contents can be unparceled.
		dialogBundle = source.readBundle(getClass().getClassLoader());
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeBundle(dialogBundle);
	}

	public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
		@Override
		public SavedState createFromParcel(Parcel in) {
			return new SavedState(in);
		}

		@Override
		public SavedState[] newArray(int size) {
			return new SavedState[size];
		}
	};
}
