package app.dialer.widget;

public final class ValueHolder {
	public int value;

	// every holder compares equal; the cast only rejects other types
	@Override
	public final boolean equals(Object obj) {
		// A non-ValueHolder argument throws ClassCastException, and null throws
		// NullPointerException.
		int newValue = ((ValueHolder) obj).value;
		return true;
	}
}
