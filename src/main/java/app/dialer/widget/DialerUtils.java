/*
 * Collects static helpers for an app widget that dials and texts contacts: bitmap shaping and
 * recoloring, RemoteViews background and visibility setup, starting call, SMS and settings
 * activities, phone-number checks, normalizing and formatting, contact and preference lookups, and
 * finding or creating a backup file in a chosen document tree. The class is abstract and every
 * member is static, so it is never instantiated; the only mutable state it writes is
 * Preferences.timestamp, in sendWidgetUpdate. Several bitmap helpers recycle or overwrite their
 * input (resizeSquare, rotateBitmap3d, applyGrayscale), so callers must use only the returned
 * bitmap afterwards. isPhoneNumber gates formatting, grouping and normalization, and
 * resolveLabelText switches on kind codes that include those getContactDataKind returns.
 */
package app.dialer.widget;

import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.telephony.PhoneNumberUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.meltara.dialerwidget.ContactPicker;
import com.meltara.dialerwidget.GridWidgetService;
import com.meltara.dialerwidget.MainWidgetProvider;
import com.meltara.dialerwidget.Preferences;
import com.meltara.dialerwidget.R;

import androidx.core.widget.RemoteViewsCompat;

import documents.DocumentFile;

import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;

public abstract class DialerUtils {

    /**
     * Produces a square of side min(width, height) holding a circle cut from the source's top-left
     * square, not its center: a 200x100 photo yields a 100x100 result taken from pixels (0,0) to
     * (100,100). Outside the circle the output stays transparent.
     */
    public static Bitmap cropToCircle(Bitmap src, int bgColor) {
        int width = src.getWidth();
        int height = src.getHeight();

        if (width > height) {
            width = height;
        }

        Bitmap output = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, width, width);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);

        // Clears to transparent so only the circle drawn next carries alpha.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(bgColor);
        canvas.drawArc(rectF, 0, 360, true, paint);

        // SRC_IN keeps source pixels only where the circle was painted and scales them by its
        // alpha, so only the alpha of bgColor matters, never its red, green or blue.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, rect, rect, paint);

        return output;
    }

    /**
     * A resId of 0 treats parent itself as the TextView; a missing view, null or empty text leaves
     * the current text in place rather than clearing it.
     */
    public static void setViewText(View parent, int resId, String text) {
        TextView tv = (TextView) (resId != 0 ? parent.findViewById(resId) : parent);
        if (tv == null) return;
        if (text != null && text.length() > 0) {
            tv.setText(text);
        }
    }

    /**
     * Only records the change in the RemoteViews; it shows once those views are pushed to the
     * widget host.
     */
    public static void setViewsVisibility(RemoteViews views, int[] ids, int visibility) {
        for (int id : ids)
            views.setViewVisibility(id, visibility);
    }

    /**
     * Indexed by type - 1 in resolveLabelText, so the type used there must be 1 to 4.
     */
    public static final int[] labelStringIds = new int[]{
            2131493048,
            2131493049,
            2131493051,
            2131493050
    };

    /**
     * Holds the same four resource ids as labelStringIds in another order, so under kind 1 the
     * same type number picks a different string.
     */
    public static final int[] altLabelStringIds = new int[]{
            2131493048,
            2131493051,
            2131493050,
            2131493049
    };

    /**
     * UI_MODE_NIGHT_YES is the 0x20 bit of the night-mode bits, so uiMode 0x21 gives true and 0x11
     * gives false.
     */
    public static boolean isDarkMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_YES) != 0;
    }

    /**
     * A null parent or ids not found under it are skipped silently.
     */
    public static void setChildrenVisibility(View parent, int[] ids, int visibility) {
        if (parent == null) return;
        for (int id : ids) {
            View child = parent.findViewById(id);
            if (child != null)
                child.setVisibility(visibility);
        }
    }

    /**
     * LightingColorFilter with add 0 multiplies each channel by color's channel over 255, so white
     * pixels become color and black stays black. The input is never recycled; if the copy can't be
     * allocated the untinted input comes back, so the result doesn't show whether tinting
     * happened.
     */
    public static Bitmap tintBitmap(Bitmap bitmap, int color) {
        if (bitmap == null)
            return null;

        Paint p = new Paint();

        p.setColorFilter(new LightingColorFilter(color, 0));

        Bitmap b;
        try {
            b = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return bitmap;
        } catch (OutOfMemoryError e) {
            return bitmap;
        }

        if (b == null) return b;

        Canvas c = new Canvas(b);
        c.drawBitmap(bitmap, 0, 0, p);

        return b;
    }

    /**
     * Laid out as a 4x5 ColorMatrix in row order, each row four multipliers then an offset; the
     * last row copies alpha unchanged.
     */
    public static final float[] INVERT_MATRIX = new float[]{
            255F, 0F, 0F, 0F, -32640F,
            0F, 255F, 0F, 0F, -32640F,
            0F, 0F, 255F, 0F, -32640F,
            0F, 0F, 0F, 1.0F, 0F
    };

    /**
     * Recolors in place by drawing the bitmap onto a Canvas over itself, so the input must be
     * mutable (the Canvas constructor throws otherwise) and the same object is returned. A null
     * matrix means full desaturation.
     */
    public static Bitmap applyGrayscale(Bitmap bitmap, float[] matrix, int tintBgColor) {
        if (bitmap == null) return null;

        Canvas c = new Canvas(bitmap);
        Paint p = new Paint();

        if (matrix != null) {
            ColorMatrix cm = new ColorMatrix(matrix);
            p.setColorFilter(new ColorMatrixColorFilter(cm));
        } else {
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0f);
            p.setColorFilter(new ColorMatrixColorFilter(cm));
        }

        c.drawBitmap(bitmap, 0, 0, p);

        // Tinting runs only after desaturation. The tint's alpha is replaced by 0x50 (80 of 255),
        // so 0xFF3366CC becomes 0x503366CC, and SRC_ATOP lays it only over pixels that already
        // have alpha.
        if (tintBgColor != 0 && matrix == null) {
            tintBgColor &= 0x00FFFFFF;
            p.setColorFilter(new PorterDuffColorFilter(
                    tintBgColor | 0x50000000,
                    PorterDuff.Mode.SRC_ATOP)
            );
            // The paint's filter was replaced above, so this pass adds only the tint over the gray
            // result.
            c.drawBitmap(bitmap, 0, 0, p);
        }

        return bitmap;
    }

    /**
     * Sets a drawable background, then colors it: on API 31 and later by tinting the drawable,
     * below that by replacing it with a flat color. Resource 0 and button_background_color are the
     * flat-color cases and are never tinted; a bgColor of 0 also means no tint.
     */
    public static void applyBackground(RemoteViews views, int viewId,
                                       int bgResource, int bgColor,
                                       boolean expandedWidget) {
        // A resource of 0 clears any drawable; the setBackgroundColor calls below replace whatever
        // this set.
        views.setInt(viewId, "setBackgroundResource", bgResource);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Tint the background resource on API 31+
            ColorStateList tint = (bgResource != 0 && bgColor != 0 && bgResource != R.drawable.button_background_color)
                    ? ColorStateList.valueOf(bgColor)
                    : null;
            // A null tint clears one left from an earlier call on the same view.
            RemoteViewsCompat.setViewBackgroundTintList(views, viewId, tint);
            // On API 31+ an expanded widget with a flat-color resource gets neither tint nor
            // color; below 31 expandedWidget is ignored.
            if (!expandedWidget && (bgResource == 0 || bgResource == R.drawable.button_background_color))
                views.setInt(viewId, "setBackgroundColor", bgColor);
        } else if (bgResource == 0 || bgResource == R.drawable.button_background_color)
            views.setInt(viewId, "setBackgroundColor", bgColor);
    }

    /**
     * Broadcasts a refresh to MainWidgetProvider for one widget or, with id -1, for every instance
     * of that provider, and tells the host that the collection view R.id.callloghistoryview has
     * new data. The id is put into the action string, the target ids into EXTRA_APPWIDGET_IDS, and
     * WIDGETID is added only for a single widget.
     */
    public static void sendWidgetUpdate(Context context, int id, boolean allWidgets) {
        Intent widgetUpdateIntent = new Intent(context, MainWidgetProvider.class);
        widgetUpdateIntent.setAction("DIALERWIDGET.WIDGET_UPDATE_" + id);

        // allWidgets only stamps Preferences.timestamp; which widgets are targeted depends on id
        // alone.
        if (allWidgets) Preferences.timestamp = System.currentTimeMillis();

        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] appWidgetIds;

        if (id != -1) {
            appWidgetIds = new int[]{id};
            widgetUpdateIntent.putExtra("WIDGETID", id);
        } else {
            // An empty array here means no widget is notified.
            appWidgetIds = mgr.getAppWidgetIds(new ComponentName(context, MainWidgetProvider.class));

            mgr.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.callloghistoryview);
        }

        mgr.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.callloghistoryview);

        widgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

        context.sendBroadcast(widgetUpdateIntent);
    }

    /**
     * Places the call at once with ACTION_CALL instead of opening a dialer; input under three
     * characters is ignored. A failure to start, such as a SecurityException without call
     * permission or no handler, is swallowed.
     */
    public static void dial(Context context, String number) {
        if (isEmpty(number) || number.length() < 3) return;
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + number));
        // NEW_TASK lets this start from a non-activity Context, which would otherwise throw.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    public static void sendSms(Context context, String number) {
        String uri = "smsto:";
        // A null or too-short number still opens the composer, just with no recipient in the
        // smsto: URI.
        uri += isEmpty(number) || number.length() < 3 ? "" : number;
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * A null listener leaves existing listeners untouched rather than clearing them; ids not found
     * are skipped.
     */
    public static void setClickListeners(View parent, int[] ids, View.OnClickListener listener) {
        if (parent == null) return;
        for (int i = 0; i < ids.length; i++) {
            View child = parent.findViewById(ids[i]);
            if (child != null && listener != null)
                child.setOnClickListener(listener);
        }
    }

    /**
     * If the Preferences activity can't be found, nothing happens.
     */
    public static void openWidgetSettings(Context context, int id) {
        Intent intent = new Intent(context, Preferences.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * Case-sensitive test that each space-separated word of filterStr occurs somewhere in text, in
     * any order: text "john smith" with filter "smi jo" gives true. A null text or empty filter
     * matches everything, and empty words from double spaces match trivially.
     */
    public static boolean matchesAllWords(String text, String filterStr) {
        if (text == null || filterStr.length() == 0)
            return true;

        String[] filters = filterStr.split(" ");

        for (int i = 0; i < filters.length; i++) {
            if (!text.contains(filters[i])) return false;
        }

        return true;
    }

    /**
     * Needs at least three non-blank characters, all digits, +, space, -, #, ( or ): "+1 (555)
     * 010-99" is true, "12a" and "  12 " false.
     */
    public static boolean isPhoneNumber(final String number) {
        if (number == null || number.trim().length() < 3) return false;
        boolean result = true;
        for (int i = 0; i < number.length(); i++) {
            final char c = number.charAt(i);
            if ((c < '0' || c > '9') && c != '+' && c != ' ' && c != '-' && c
                    != '#' && c != '(' && c != ')') {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Scales by densityDpi / 160 and rounds: at 480 dpi, 16 dp gives 48 px.
     */
    public static int dpToPx(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(dp * (metrics.densityDpi / 160f));
    }

    /**
     * Builds #AARRGGBB in lowercase hex, each channel padded to two digits: 0x0A0B0C0D gives
     * #0a0b0c0d.
     */
    public static String colorToHex(int color) {
        String alpha = Integer.toHexString(Color.alpha(color));
        String red = Integer.toHexString(Color.red(color));
        String green = Integer.toHexString(Color.green(color));
        String blue = Integer.toHexString(Color.blue(color));

        if (alpha.length() == 1) {
            // An int plus a String concatenates, prepending the character 0.
            alpha = 0 + alpha;
        }

        if (red.length() == 1) {
            red = 0 + red;
        }

        if (green.length() == 1) {
            green = 0 + green;
        }

        if (blue.length() == 1) {
            blue = 0 + blue;
        }

        return "#" + alpha + red + green + blue;
    }

    /**
     * With onlyIfPhoneNumber set, non-phone text is returned as is. A null result from the platform
     * formatter falls back to digit grouping.
     */
    public static String formatNumberForDisplay(String number, boolean onlyIfPhoneNumber) {
        if (number == null || (onlyIfPhoneNumber && !isPhoneNumber(number))) return number;
        try {
            // Uses the default locale's country, so the same number can format differently per
            // device locale.
            String ph = PhoneNumberUtils.formatNumber(number,
                    Locale.getDefault().getCountry());
            if (ph == null) ph = groupDigits(number);
            return ph;
        } catch (Exception e) {
            return number;
        }
    }

    /**
     * An uninstalled package yields a decoded fallback resource instead of an icon; drawables that
     * aren't BitmapDrawable are rendered onto a new ARGB_8888 bitmap at their intrinsic size.
     */
    public static Bitmap getAppIcon(Context context, String packageName) {
        Drawable appIcon;
        PackageManager pm = context.getPackageManager();
        try {
            appIcon = pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return BitmapFactory.decodeResource(context.getResources(),
                    2131034174);
        }
        if (appIcon == null) return null;

        if (appIcon instanceof BitmapDrawable) {
            // This is the drawable's own bitmap, not a new one.
            return ((BitmapDrawable) appIcon).getBitmap();
        } else {
            Bitmap bitmap = Bitmap.createBitmap(appIcon.getIntrinsicWidth(),
                    appIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            appIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            appIcon.draw(canvas);
            return bitmap;
        }
    }

    // Computes a list of normalized phone numbers separated by ';' chars.
    // The numbers do not contain spaces and separators.
    public static String normalizePhoneList(final String list, boolean omitPrefix) {
        if (list == null) return null;
        String[] numbers = list.split(";");
        String newList = "";
        for (int i = 0; i < numbers.length; ++i) {
            String number = numbers[i];
            // The separator is added only once something has been written, so leading empty
            // entries vanish: ";123" becomes "123".
            if (newList.length() > 0) newList += ";";

            boolean phNumber = isPhoneNumber(number);

            if (phNumber) {
                number = number.replace(" ", "");
                number = PhoneNumberUtils.stripSeparators(number);
                number = number.trim();
            }

            // Keeps the last nine characters: "+48 123 456 789" becomes "+48123456789", then
            // "123456789". Entries failing isPhoneNumber, such as names, pass through unchanged.
            if (phNumber && omitPrefix && number.length() > 9)
                number = number.substring(number.length() - 9);

            newList += number;
        }
        return newList;
    }

    /**
     * Splits input on ';' and parses entry pos: pos 1 of "#FF0000;#00FF00" gives 0xFF00FF00. A
     * null input, a missing entry or an unparseable one all give opaque gray 0xFF808080.
     */
    public static int parseColorAt(int pos, String input) {
        if (input == null) return 0xFF808080;

        try {
            String[] colors = input.split("[;]");
            return pos < input.length() ? Color.parseColor(colors[pos]) : 0xFF808080;
        } catch (Exception e) {
            return 0xFF808080;
        }
    }

    /**
     * alpha is an amount of transparency applied on top of the color's own: result alpha is
     * round((1 - alpha/255) * original). 0xFF112233 with alpha 64 gives 0.749 * 255 = 191, so
     * 0xBF112233; alpha 0 changes nothing, 255 gives full transparency.
     */
    public static int applyAlpha(int color, int alpha) {
        float newAlpha = 1.0f - ((float) alpha) / 255f;
        // The unsigned shift keeps the value in 0 to 255 even when the top bit is set.
        int origAlpha = (color & 0xFF000000) >>> 24;
        int newAlphaInt = Math.round(newAlpha * origAlpha);
        return (color & 0x00FFFFFF) | (newAlphaInt << 24);
    }

    /**
     * Maps a contacts data MIME type to a kind code: phone 0, email 1, organization 2, null also
     * 2; any other type gives 10, which resolveLabelText handles in its default branch.
     */
    public static int getContactDataKind(String mimeType) {
        if (mimeType == null) return 2;
        if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE))
            return 1;
        if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
            return 0;
        if (mimeType.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE))
            return 2;

        return 10;
    }

    /**
     * A missing column gives 0, indistinguishable from a stored zero.
     */
    public static int getIntColumn(Cursor c, String colname) {
        int colIndex = c.getColumnIndex(colname);
        return colIndex != -1 ? c.getInt(colIndex) : 0;
    }

    /**
     * A missing column gives "", but a present column holding SQL NULL gives null.
     */
    public static String getStringColumn(Cursor c, String colname) {
        int colIndex = c.getColumnIndex(colname);
        return colIndex != -1 ? c.getString(colIndex) : "";
    }

    /**
     * Stretches the whole bitmap into a size x size square without keeping its aspect ratio. The
     * input is recycled on success and must not be used afterwards; a zero-sized input returns
     * null unrecycled.
     */
    public static Bitmap resizeSquare(Bitmap bitmap, int size) {
        if (bitmap == null) return null;

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        if (w == 0 || h == 0) return null;

        Rect src = new Rect(0, 0, w, h);

        Bitmap resizedBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resizedBitmap);
        Paint paint = new Paint();

        Rect dst = new Rect(0, 0, size, size);

        canvas.drawBitmap(bitmap, src, dst, paint);

        bitmap.recycle();

        return resizedBitmap;
    }

    /**
     * "+48 600" with prefix "+48" gives "600"; whitespace after the prefix is trimmed too.
     */
    public static String stripPrefix(String number, String prefix) {
        if (isEmpty(prefix) || !number.startsWith(prefix))
            return number;
        return number.substring(prefix.length()).trim();
    }

    /**
     * Same rules as normalizePhoneList: with omitPrefix set, phone entries keep their last 9 digits.
     */
    public static String normalizePhoneNumbers(String text, boolean omitPrefix) {
        if (text == null) return null;

        String[] numbers = text.split(";");
        String newText = "";

        for (int i = 0; i < numbers.length; ++i) {
            String number = numbers[i];

            if (newText.length() > 0) newText += ";";

            // Only phone entries lose spaces and separators; names or e-mail addresses are copied
            // unchanged.
            boolean phNumber = isPhoneNumber(number);

            if (phNumber) {
                number = number.replace(" ", "");
                number = PhoneNumberUtils.stripSeparators(number);
                number = number.trim();
            }

            if (phNumber && omitPrefix && number.length() > 9)
                number = number.substring(number.length() - 9);

            newText += number;
        }

        return newText;
    }

    /**
     * Turns the bitmap with a 3D Camera about its Y axis (a perspective turn) and Z axis (an
     * in-plane turn). The input is recycled; createBitmap sizes the result to the transformed
     * bounding box, so it can be larger than the input.
     */
    public static Bitmap rotateBitmap3d(Bitmap bitmap, float yDegrees, float zDegrees) {
        if (bitmap == null) return null;

        int w = bitmap.getWidth(), h = bitmap.getHeight();
        Matrix m = new Matrix();

        Camera camera = new Camera();
        camera.rotate(0, yDegrees, zDegrees);
        camera.getMatrix(m);

        // Shifting the center to the origin before the camera transform and back after makes the
        // rotation pivot on the center; integer division puts it at 50 for a width of 101.
        m.preTranslate(-w / 2, -h / 2);
        m.postTranslate(w / 2, h / 2);

        Bitmap tempBitmap = Bitmap.createBitmap(bitmap, 0, 0, Math.round(w), Math.round(h), m, true);
        bitmap.recycle();

        return tempBitmap;
    }

    /**
     * For kind 1 and for kinds with no case of their own, a passed label survives only when type
     * is 0; otherwise a string is taken from that kind's table. Kind 2 always yields "", kind 3 a
     * fixed instant-messaging string, kind 5 the label as passed, possibly null.
     */
    public static String resolveLabelText(Context context, int type, int kind, String label) {
        int defType = 3;
        int[] strIds = null;

        switch (kind) {
            case 1:
                strIds = DialerUtils.altLabelStringIds;
                // Type 0 carries its own custom label
                if (type != 0 || label == null || label.length() <= 0) {
                    label = null;
                }

                break;

            case 2:
                label = "";
                defType = 4;
                break;

            case 3:
                label = context.getString(R.string.contact_picker_custom_label_instantmessaging);
                defType = 4;
                break;

            case 5:
                defType = 4;
                break;

            default:
                strIds = DialerUtils.labelStringIds;
                if (type != 0 || label == null || label.length() <= 0) {
                    label = null;
                }
                defType = 4;
                break;
        }

        // Clamps type into 1 to 4 so strIds[type - 1] stays inside the four-entry tables. Kind 1,
        // type 0, no label: type becomes 3 and altLabelStringIds[2] is used; kind 0, type 0, label
        // "Pager 2": type becomes 4 but the label is returned.
        if (type > 4 || type <= 0)
            type = defType;

        if (label == null && strIds != null)
            return context.getString(strIds[type - 1]);

        return label;
    }

    /**
     * Gives null for id -1, a contact without a photo or a failed open; a decoded photo is cropped
     * to a circle on opaque white, so the circle is fully opaque.
     */
    public static Bitmap loadContactPhoto(ContactPicker picker, long id) {
        if (id == -1) return null;

        Bitmap personBitmap = null;
        Uri personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        ContentResolver cr = picker.getContentResolver();
        InputStream input = null;

        try {
            input = ContactsContract.Contacts.openContactPhotoInputStream(cr, personUri);
        } catch (Exception e) {
        }

        if (input != null) personBitmap = BitmapFactory.decodeStream(input);

        try {
            if (input != null) input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (personBitmap != null) {
            personBitmap = DialerUtils.cropToCircle(personBitmap, Color.WHITE);
        }

        return personBitmap;
    }

    /**
     * Reads an integer stored as a string. A non-string value under key or an unparseable string
     * falls back to def, which must itself parse: stored "abc" with def "5" gives 5. The int is
     * widened to long.
     */
    public static long getIntPreference(SharedPreferences preferences, String key, String def) {
        String txtPref;
        int val;

        try {
            txtPref = preferences.getString(key, def);
        } catch (Exception e) {
            txtPref = def;
        }

        try {
            val = Integer.parseInt(txtPref);
        } catch (Exception e) {
            val = Integer.parseInt(def);
        }

        return val;
    }

    public static boolean isPhoneNumberCandidate(String text) {
        if (text == null || text.trim().length() < 3) return false;

        boolean result = true;

        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if ((c < '0' || c > '9') && c != '+' && c != ' ' && c != '-' && c != '#' && c != '(' && c != ')') {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Strips accents in two passes: NFD splits letters from combining marks, which the regex
     * removes; remaining non-ASCII characters are looked up in a fixed table and swapped for the
     * character at the same index in the replacement string. ASCII input comes back unchanged.
     */
    public static String removeDiacritics(final String text) {
        if (text == null) return null;
        if (text.length() == 0) return text;
        String rc;
        rc = Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
        for (int i = 0; i < rc.length(); ++i) {
            int cp = rc.codePointAt(i);
            if (cp > 0x7F) {
                int index = "\u0143\u0144\u0104\u0105\u015a\u015b\u010c\u0179\u017a\u017b\u017c\u010d\u010e\u010f\u0164\u0165\u0147\u0148\u0160\u017d\u0161\u017e\u0178\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c7\u00c8\u00c9\u00ca\u00cb\u0118\u00cc\u00cd\u00ce\u00cf\u00d0\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00dd\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e7\u00e8\u00e9\u00ea\u0119\u00eb\u00ec\u00ed\u00ee\u00ef\u00f0\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00fd\u00ff\u00e1\u00e4\u010d\u010f\u00e9\u011b\u00eb\u00ed\u0148\u00f3\u00f6\u0159\u0161\u0165\u00fa\u016f\u00fc\u00fd\u017e\u00c1\u00c4\u010c\u010e\u00c9\u011a\u00cb\u00cd\u0147\u00d3\u00d6\u0158\u0160\u0164\u00da\u016e\u00dc\u00dd\u017d\u0142\u0141"
                        .indexOf(rc.codePointAt(i));
                if (index != -1) {
                    String rep = "NnAaSsCZzZzcDdTtNnSZszYAAAAAACEEEEEIIIIDNOOOOOUUUUYaaaaaaceeeeeiiiidnooooouuuuyyaacdeeeinoorstuuuyzAACDEEEINOORSTUUUYZlL";
                    // replace swaps every occurrence of that character in rc, so later copies are
                    // already ASCII when the loop reaches them.
                    rc = rc.replace(rc.charAt(i), rep.charAt(index));
                }
            }
        }
        return rc;
    }

    /**
     * Turns each letter of the name into the digit of its keypad key (space is 0, other characters
     * stay as they are) and looks for the dialed digits in the result; e.g. "ann" contains "66".
     */
    public static boolean nameMatchesDigits(String name, String digits) {
        if (name == null) return false;
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < name.length(); ++i) {
            char c = name.charAt(i);
            int key = 0;
            // The index of the first keypad group containing c becomes the digit; running off the
            // end means c belongs to no key and is kept as is. An empty digits string matches any
            // name.
            while (key < GridWidgetService.keypadLetters.length && GridWidgetService.keypadLetters[key].indexOf(c) == -1)
                ++key;
            keys.append(key < GridWidgetService.keypadLetters.length ? (char) ('0' + key) : c);
        }
        return keys.toString().contains(digits);
    }

    // Groups the digits in threes, counted from the end of the number.
    public static String groupDigits(String number) {
        if (number == null || number.length() < 9) return number;
        if (!isPhoneNumber(number)) return number;
        int len = number.length();
        String grouped = "";
        for (int i = 0; i < len; ++i) {
            grouped = number.charAt(len - 1 - i) + grouped;
            int count = i + 1;
            // Holds when count is a multiple of 3, so a space goes before every third character
            // from the end except at the start: "123456789" becomes "123 456 789". Spaces already
            // in the input count as characters.
            if (count / 3f == count / 3 && i < len - 1) grouped = " " + grouped;
        }
        return grouped;
    }

    /**
     * Lets the contacts provider match the number through PhoneLookup's filter URI; only the first
     * row is read, and -1 means no number, no match or a failed query.
     */
    public static int lookupContactId(Context context, String number) {
        if (number == null || number.length() == 0) return -1;

        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        int id = -1;
        Cursor cursor;

        try {
            cursor = context.getContentResolver().query(contactUri, new String[]{ContactsContract.Contacts._ID},
                    null, null, null);
        } catch (Exception e) {
            return id;
        }

        if (cursor != null) {
            if (cursor.getCount() > 0) try {
                while (cursor.moveToNext()) {
                    id = getIntColumn(cursor, ContactsContract.Contacts._ID);
                    break;
                }
            } catch (Exception e) {
            }
        }

        if (cursor != null) cursor.close();

        return id;
    }

    /**
     * Reads the name prefix (data4, e.g. "Dr.") from the first structured-name row of the contact;
     * null when there is none or the query fails.
     */
    public static String getNamePrefix(Context context, int id) {
        String prefix = null;
        Cursor cursor = null;

        if (id == -1) return prefix;

        try {
            // The int id and the structured-name MIME type are concatenated into the selection;
            // only the first row is read.
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{"data4"},
                    ContactsContract.Data.CONTACT_ID + "=" + id + " AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
                    null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    prefix = cursor.getString(0);
                    break;
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }

        return prefix;
    }

    /**
     * Returns the child named DialerWidgetBackup.bak of the chosen directory, creating it with
     * MIME type text/bak when none has that name. Children are listed, wrapped as DocumentFile,
     * then each display name is queried in turn; the first match wins. A failed creation returns
     * null, while a Uri with no document id throws.
     */
    public static DocumentFile findBackupDocument(Preferences context,
                                                  Uri directoryTree) {
        String documentId = DocumentsContract.getTreeDocumentId(directoryTree);
        // A Uri that already names a document inside the tree uses that document's id instead of
        // the tree's.
        if (DocumentsContract.isDocumentUri(context, directoryTree)) {
            documentId = DocumentsContract.getDocumentId(directoryTree);
        }

        // Thrown before any query, so callers must handle it apart from the null result.
        if (documentId == null)
            throw new IllegalArgumentException("Could not get document ID from Uri: " + directoryTree);

        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(directoryTree, documentId);

        if (documentUri == null)
            throw new NullPointerException("Failed to build documentUri from a tree: " + directoryTree);

        // Query the Uri.
        ContentResolver resolver = context.getContentResolver();
        String id = DocumentsContract.getDocumentId(documentUri);
        // Querying this Uri returns one row per direct child of the directory.
        Uri treeUri = DocumentsContract.buildChildDocumentsUriUsingTree(documentUri, id);

        ArrayList<Uri> results = new ArrayList<>();
        Cursor c = null;

        try {
            c = resolver.query(treeUri, new String[]{
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            }, null, null, null);

            // Any failure while listing, a null cursor included, is logged and leaves results
            // empty, which leads to a creation attempt.
            while (c.moveToNext()) {
                final String documentId1 = c.getString(0);
                Uri subTree = DocumentsContract.buildDocumentUriUsingTree(
                        documentUri, documentId1);
                results.add(subTree);
            }
        } catch (Exception e) {
            Log.w("DocumentFile", "Failed query: " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        Uri[] contacts = results.toArray(new Uri[results.size()]);
        DocumentFile[] docs = new DocumentFile[contacts.length];

        for (int i = 0; i < contacts.length; i++) {
            docs[i] = new DocumentFile(context, contacts[i], 8, false);
        }

        DocumentFile vcf = null;

        for (DocumentFile doc : docs) {
            Context docContext = doc.context;
            Uri docUri = doc.uri;
            ContentResolver docResolver = docContext.getContentResolver();
            Cursor nameCursor = null;
            String name = null;

            try {
                nameCursor = docResolver.query(docUri, new String[]{
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME
                }, null, null, null);

                // A child whose name can't be read keeps name null and doesn't match.
                if (nameCursor.moveToFirst() && !nameCursor.isNull(0)) {
                    name = nameCursor.getString(0);
                }
            } catch (Exception e) {
                Log.w("DocumentFile", "Failed query: " + e);
            } finally {
                if (nameCursor != null) {
                    nameCursor.close();
                }
            }

            if ("DialerWidgetBackup.bak".equals(name)) {
                vcf = doc;
                break;
            }
        }

        if (vcf == null) {
            Uri uri = null;

            // Creates the file inside the directory named by documentUri; a refusing provider's
            // exception is swallowed and leaves uri null.
            try {
                uri = DocumentsContract.createDocument(context.getContentResolver(),
                        documentUri, "text/bak", "DialerWidgetBackup.bak");
            } catch (Exception e) {
            }

            vcf = uri != null ? new DocumentFile(context, uri, 8, false) : null;
        }

        return vcf;
    }
}
