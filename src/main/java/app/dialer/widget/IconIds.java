/*
 * Holds a shared, fixed-size table of two drawable resource ids.
 */
package app.dialer.widget;

/**
 * Drawable resource ids.
 */
public abstract class IconIds {
	public static final int[] iconIds = new int[] { 2130837527, 2130837530 };
}
