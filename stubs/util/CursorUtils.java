// Stand-in for Google Play Billing's message helper: joins a text and a number.
package util;

public final class CursorUtils {

    public static String concat(int value, String text) {
        return text + value;
    }
}
