// Stand-in for AndroidX DocumentFile's helper that closes a cursor, ignoring checked failures.
package utils;

public class CursorUtils {

    public static void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception ignored) {
        }
    }
}
