/*
 * Holds one widget's settings and contact list, and draws the avatar, name and icon bitmaps the
 * widget shows. The constructor first loads everything from the widget's SharedPreferences through
 * loadPreferences(), then derives pixel sizes, starts a billing connection when needed, tints the
 * call and message icons and applies the chosen locale. The contact list is edited through
 * findContact(), addOrUpdateContact() and removeHidden(), and is written back by savePreferences()
 * under indexed keys that loadPreferences() reads again. persistState() writes a separate small
 * set of keys. The drawing helpers read sizes, colours and flags that must already be set by
 * loadPreferences() and the constructor.
 */
package app.dialer.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.provider.ContactsContract;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.meltara.dialerwidget.ContactPicker;
import com.meltara.dialerwidget.GridWidgetService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public final class ContactWidgetStore {
    public static final int[] ITEM_ICON_IDS = {2131230727, 2131230728, 2131230726, 2131230729, 2131230730, 2131230731, 2131230732};
    /**
     * Avatar sizes in dp, indexed by contactSize - 1, so contactSize 1 picks 40 dp and contactSize
     * 6 picks 160 dp.
     */
    public static final int[] AVATAR_SIZES = {40, 60, 80, 95, 110, 160};
    /**
     * Colour resources that getItemColor() picks by position.
     */
    public static final int[] COLOR_RES_IDS = {2130903061, 2130903205, 2130903122, 2130903182, 2130903270, 2130903263, 2130903052,
            2130903073, 2130903194, 2130903170, 2130903227};

    /**
     * Replaced in the constructor by the pixel count of one dp; 10 is only the value before that.
     */
    public int pxPerDp = 10;
    public final int iconSize;
    /**
     * Raw list of ContactEntry objects, cleared and refilled by loadPreferences() and changed by
     * addOrUpdateContact() and removeHidden().
     */
    public ArrayList contacts;
    public String contactsPref;
    public int contactSize;
    /**
     * When false, loadPreferences() replaces the stored colours and contact size with the
     * defaults.
     */
    public boolean pendingSync;
    public String colorsPref;
    public String numbers;
    public final int widgetId;
    public boolean listStyle;
    public boolean loaded;
    public int tintColor;
    public int outlineColor;
    public int callColor;
    public int messageColor;
    public int listNumberColor;
    public int textColor;
    public int secondaryTextColor;
    /**
     * Key of the colours the icons were last tinted for; -1 means they have not been tinted yet.
     */
    public int lastStateKey = -1;
    public boolean useImageColor;
    public int itemBackground;
    public boolean roundImage;
    public int borderSize;
    public boolean showDisplayName;
    public boolean nameBelowImage;
    public boolean namePerLine;
    public int transparency;
    public int textSize;
    public int colorEffect;
    public boolean favoriteWithoutEffect;
    public int roundCorners;
    public String language;
    public int borderColor;
    public int theme;
    public boolean darkTheme;
    public boolean listFlag;
    public boolean showBadge;
    public int itemColor;
    public boolean ownItemColor;
    public Bitmap callIconSource;
    public Bitmap messageIconSource;
    public Bitmap callBitmap;
    public Bitmap messageBitmap;
    public final PorterDuffXfermode srcAtopMode;
    public final Bitmap badgeBitmap;
    public int effect;
    /**
     * Edge length in pixels of generated avatars; the constructor replaces 256 with the size
     * chosen by contactSize.
     */
    public int avatarSizePx = 256;
    public billing.BillingClient billingClient;
    /**
     * Time in milliseconds read from the "fvt" key; a nonzero value turns on premium for this run.
     */
    public long fvtTimestamp;
    /**
     * Must equal an entry's dialerNumber for findContact() or containsContact() to match it; while
     * it is null neither method matches anything.
     */
    public String filterNumber;

    /**
     * loadPreferences() must run first, because contactSize, borderColor, language and
     * fvtTimestamp used below all come from it.
     */
    public ContactWidgetStore(Context context, int widgetId, boolean loadIcons) {
        this.widgetId = widgetId;
        this.loadPreferences(context);
        // roundBitmap() draws its border with outlineColor, so the loaded border colour becomes
        // the starting outline colour.
        this.outlineColor = this.borderColor;
        this.pxPerDp = DialerUtils.dpToPx(context, 1.0F);
        // contactSize selects the avatar size; for example contactSize 3 picks AVATAR_SIZES[2],
        // which is 80 dp, converted to pixels.
        this.avatarSizePx = DialerUtils.dpToPx(context, AVATAR_SIZES[this.contactSize - 1]);
        // pxPerDp is one dp in pixels, so this icon size is 30 dp. For example, at 3 px per dp it
        // is 90 px.
        this.iconSize = Math.round(this.pxPerDp * 30);
        this.srcAtopMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);

        // The billing block runs only while neither flag is set. debugMode is set before
        // connecting, so a store built meanwhile skips this block; it is cleared below when the
        // client is already ready, or in queryProducts() after a failed response.
        if (!GridWidgetService.unlocked && !GridWidgetService.debugMode) {
            // A stored fvt time turns premium and pendingSync on. Once more than 86,400,000 ms
            // (one day) have passed since it, it is reset to 0 and saved, so later loads no longer
            // see it.
            if (this.fvtTimestamp > 0L) {
                GridWidgetService.premium = true;
                this.pendingSync = true;
                if (System.currentTimeMillis() - this.fvtTimestamp > 86400000L) {
                    this.fvtTimestamp = 0L;
                    this.persistState(context);
                }
            }

            GridWidgetService.debugMode = true;
            PurchaseCallbacks callbacks = new PurchaseCallbacks(this, context);
            compat.BillingStateHolder pendingParams = new compat.BillingStateHolder();
            this.billingClient = new billing.BillingClient(pendingParams, context, callbacks);

            // A client that is not ready yet starts its connection with a fresh set of callbacks.
            if (!this.billingClient.isReady()) {
                this.billingClient.startConnection(new PurchaseCallbacks(this, context));
            } else {
                GridWidgetService.debugMode = false;
            }
        }

        if (loadIcons) {
            // call and message icons, tinted in updateBitmaps()
            this.callIconSource = this.callIconSource != null
                    ? this.callIconSource
                    : BitmapFactory.decodeResource(context.getResources(), 2131034117);
            this.messageIconSource = this.messageIconSource != null
                    ? this.messageIconSource
                    : BitmapFactory.decodeResource(context.getResources(), 2131034119);
            this.updateBitmaps();
        }

        // Decoded in every case; roundBitmap() draws it only while showBadge is set.
        this.badgeBitmap = BitmapFactory.decodeResource(context.getResources(), 2131034173);
        final Resources resources = context.getResources();
        final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        final Configuration config = new Configuration();

        // "auto" follows the device's default locale; any other stored value is used as a language
        // code.
        if (this.language.compareTo("auto") == 0) {
            config.locale = Locale.getDefault();
        } else {
            config.locale = new Locale(this.language);
        }

        // Only the locale is set on the new Configuration, and the Resources shared with the
        // context are updated, so later resource lookups use this language.
        resources.updateConfiguration(config, displayMetrics);
    }

    /**
     * Copies the contact fields one by one; hidden is not copied, so the target keeps its own
     * hidden mark.
     */
    public static void copyContact(ContactEntry source, ContactEntry target) {
        target.number = source.number;
        target.name = source.name;
        target.id = source.id;
        target.packageName = source.packageName;
        target.dialerNumber = source.dialerNumber;
        target.personId = source.personId;
        target.numberType = source.numberType;
        target.numberTypeLabel = source.numberTypeLabel;
        target.formattedNumber = source.formattedNumber;
        target.mimeType = source.mimeType;
        target.type = source.type;
    }

    /**
     * A position of 0 or more picks COLOR_RES_IDS[position % 10], so position 23 gives index 3; a
     * negative position returns a fixed colour constant.
     */
    public static int getItemColor(Context context, int position) {
        if (position >= 0) {
            int i = position % 10;
            if (i >= 11) {
                i = 0;
            }
            return context.getResources().getColor(COLOR_RES_IDS[i]);
        }
        return -8355712;
    }

    /**
     * Draws up to two initials in white on a square filled with backgroundColor. A size above 1
     * overrides avatarSizePx. It returns null when text is null, and draws "?" when text is empty.
     */
    public final Bitmap createLetterAvatar(int backgroundColor, String text, float size) {
        int width = this.avatarSizePx;
        int height = this.avatarSizePx;
        if (size > 1.0F) {
            width = Math.round(size);
            height = Math.round(size);
        }

        Bitmap bitmap = null;

        if (text != null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        if (bitmap != null) {
            bitmap.eraseColor(backgroundColor);

            if (text != null && text.length() > 0) {
                String initials = "";
                String second = "";
                if (text.length() != 0) {
                    if (text.length() > 0) {
                        initials = text.substring(0, 1);
                    }
                }

                // position just before the first letter following the first space, or -1
                int j = text.indexOf(" ");
                // Example: for "Ann Lee" the search starts at the space at index 3, steps to the
                // letter at 4 and backs up to 3, so the second initial is "L" and the result is
                // "AL". For "Ann " it runs off the end, j becomes -1 and only "A" is kept.
                if (j > 0) {
                    while (true) {
                        if (j >= text.length()) {
                            j = -1;
                            break;
                        }
                        if (Character.isLetter(text.charAt(j))) {
                            j--;
                            break;
                        }
                        j++;
                    }
                }
                // A second initial is added only when a letter follows the space, which needs a
                // character at j + 1.
                if (j > 0 && text.length() >= j + 2) {
                    if (text.length() != 0 && j + 1 < text.length()) {
                        second = text.substring(j + 1, j + 2);
                    }
                    initials = initials + second;
                }
                text = initials;

            } else {
                text = "?";
            }

            if (text != null && text.length() > 0) {
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.WHITE);
                paint.setTextAlign(Paint.Align.CENTER);
                // Glyph height is 55% of the bitmap height, for example 132 px on a 240 px avatar.
                paint.setTextSize((float) height * 0.55F);
                Rect rect = new Rect();
                paint.getTextBounds(text, 0, text.length(), rect);
                String upperText = text.toUpperCase(Locale.getDefault());
                final float centerX = (float) (width / 2);

                // The baseline sits half the measured glyph height below the centre, so the glyphs
                // sit roughly centred vertically.
                canvas.drawText(upperText, centerX, (float) (height / 2 + (rect.bottom - rect.top) / 2), paint);
            }
        }

        return bitmap;
    }

    /**
     * Lays the name out at the given width, ellipsised and centred, with at most two lines (one
     * when namePerLine is set). It then draws the layout centred horizontally in availableWidth,
     * with its bottom textHeight pixels above height.
     */
    public final void drawNameText(Canvas canvas, TextPaint paint, int width, int height, String text, int availableWidth, float textHeight) {
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width);
        int maxLines = 2;
        if (this.namePerLine) {
            maxLines = 1;
        }

        builder.setMaxLines(maxLines);
        builder.setEllipsize(TextUtils.TruncateAt.END);
        builder.setAlignment(Layout.Alignment.ALIGN_CENTER);
        builder.setIncludePad(false);
        StaticLayout layout = builder.build();
        canvas.save();
        float x_to_trans = (float) ((availableWidth - layout.getWidth()) / 2);
        int layout_h = layout.getHeight();
        // Example: height 200, a layout 40 px high and textHeight 10 give y = 150, so the text
        // covers 150 to 190. With an odd layout height such as 31 the two halves add up to 30, one
        // pixel short.
        float y_to_trans = height - layout_h / 2 - layout_h / 2 - textHeight;

        canvas.translate(x_to_trans, y_to_trans);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * A response code of 0 goes on to query in-app purchases; any other code ends the connection.
     */
    public final void queryProducts(final Context context, billing.BillingResult result) {
        int responseCode = result.responseCode;
        if (responseCode == 0) {
            final PurchaseCallbacks callbacks = new PurchaseCallbacks(this, context);
            final billing.BillingClient client = this.billingClient;
            // A client that is not ready is not queried; the callbacks get the error right away.
            if (!client.isReady()) {
                billing.BillingResult result2 = billing.BillingErrors.genericError;
                client.logEvent(billing.BillingResultFactory.create(2, 9, result2));
                callbacks.handlePurchases(result2, com.google.android.gms.internal.play_billing.h_2.f);
            } else if (TextUtils.isEmpty("inapp")) {
                com.google.android.gms.internal.play_billing.o_2.e("BillingClient", "Please provide a valid product type.");
                billing.BillingResult result3 = billing.BillingErrors.invalidProductType;
                client.logEvent(billing.BillingResultFactory.create(50, 9, result3));
                callbacks.handlePurchases(result3, com.google.android.gms.internal.play_billing.h_2.f);
            } else {
                // A null result from submitTask() means the request could not be scheduled. The error from
                // connectionError() is then logged and reported to the callbacks.
                if (client.submitTask(new n.o_2(client, callbacks), 30000L, new common.BillingCallbackWrapper(client, callbacks, 2, false), client.executor) == null) {
                    billing.BillingResult result4 = client.connectionError();
                    client.logEvent(billing.BillingResultFactory.create(25, 9, result4));
                    callbacks.handlePurchases(result4, com.google.android.gms.internal.play_billing.h_2.f);
                }
            }
        } else {
            // Clearing debugMode lets a later store start a new connection; persistState() then
            // saves the fvt time and the other kept values.
            this.billingClient.endConnection();
            GridWidgetService.debugMode = false;
            this.persistState(context);
        }

    }

    /**
     * Returns true when an entry with the same personId also has a dialerNumber equal to
     * filterNumber. Without checkPackage it must also be the same entry from an accepted package.
     */
    public final boolean containsContact(ContactEntry contact, boolean checkPackage) {
        Iterator contactIterator = this.contacts.iterator();

        while (contactIterator.hasNext()) {
            ContactEntry existingContact = (ContactEntry) contactIterator.next();
            if (existingContact.personId != contact.personId) {
                continue;
            }

            // Entries with a type above 1 are compared by mime type; types 0 and 1 are compared by
            // number.
            boolean sameEntry = (existingContact.type > 1 && existingContact.mimeType != null && existingContact.mimeType.equals(contact.mimeType))
                    || (existingContact.type <= 1 && existingContact.number != null && existingContact.number.equals(contact.number));
            // A stored entry without a package name accepts any package.
            boolean samePackage = existingContact.packageName == null || existingContact.packageName.equals(contact.packageName);
            // with checkPackage set, any entry of the same person is compared by its dialer number
            if (!(sameEntry && samePackage) && !checkPackage) {
                continue;
            }

            if (this.filterNumber != null && this.filterNumber.equals(existingContact.dialerNumber)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every entry whose hidden mark is set, keeping the order of the rest.
     */
    public final void removeHidden() {
        int i = 0;

        while (i < this.contacts.size()) {
            if (((ContactEntry) this.contacts.get(i)).hidden) {
                this.contacts.remove(i);
                // Stepping back makes the loop recheck index i, which now holds the element that
                // followed the removed one; without it, two hidden neighbours would leave the
                // second one in place.
                --i;
            }

            ++i;
        }

    }

    /**
     * Both source icons must be decoded before this runs; the constructor calls it only when
     * loadIcons is true.
     */
    public final void updateBitmaps() {
        int colorState = this.callColor ^ this.messageColor ^ (this.darkTheme ? 1929 : 289);
        // The icons are only retinted when the call colour, message colour or theme changes the
        // key, or on the first call.
        if (colorState != this.lastStateKey || this.lastStateKey == -1) {
            this.lastStateKey = colorState;

            Bitmap tintedCall = DialerUtils.tintBitmap(this.callIconSource, this.callColor);
            // Both icons are tinted and then scaled to iconSize pixels square.
            this.callBitmap = DialerUtils.resizeSquare(tintedCall, this.iconSize);

            Bitmap tintedMessage = DialerUtils.tintBitmap(this.messageIconSource, this.messageColor);
            this.messageBitmap = DialerUtils.resizeSquare(tintedMessage, this.iconSize);
        }

    }

    /**
     * Returns the first entry that matches in the same way as containsContact() without
     * checkPackage, or null. addOrUpdateContact() uses it to decide between adding and marking.
     */
    public final ContactEntry findContact(ContactEntry contact) {
        Iterator contactIterator = this.contacts.iterator();

        while (true) {
            ContactEntry existingContact;
            do {
                do {
                    do {
                        do {
                            if (!contactIterator.hasNext()) {
                                return null;
                            }

                            existingContact = (ContactEntry) contactIterator.next();
                        } while (existingContact.personId != contact.personId);
                    } while ((existingContact.type <= 1 || existingContact.mimeType == null || !existingContact.mimeType.equals(contact.mimeType)) && (existingContact.type > 1 || existingContact.number == null || !existingContact.number.equals(contact.number)));
                } while (existingContact.packageName != null && !existingContact.packageName.equals(contact.packageName));
            } while (this.filterNumber == null || !this.filterNumber.equals(existingContact.dialerNumber));

            return existingContact;
        }
    }

    /**
     * Cuts the top-left square of side min(width, height) from the bitmap, masks it to a rounded
     * rectangle or a circle, strokes a border and can add a badge. The input bitmap is recycled
     * when a new one is returned. If the new bitmap cannot be allocated, the input comes back
     * unchanged.
     */
    public final Bitmap roundBitmap(Bitmap bitmap, int cornerRadius, boolean circular) {
        if (bitmap == null) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Border width scales with the bitmap; with avatarSizePx 240 and borderSize 6 the divisor
        // is 40, so a 120 px wide bitmap gets a 3 px border.
        int outlineThickness = this.borderSize != 0 ? Math.round((float) width / (this.avatarSizePx / this.borderSize)) : 0;
        int size = width <= height ? width : height;
        Bitmap output = null;

        try {
            output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return bitmap;
        } catch (OutOfMemoryError e) {
            return bitmap;
        }

        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect srcRect = new Rect(0, 0, size, size);
        final RectF destRectF = new RectF(srcRect);
        paint.setAntiAlias(true);
        // The output starts fully transparent, so only the mask drawn next is opaque.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.rgb(255, 255, 255));
        if (!circular) {
            canvas.drawRoundRect(destRectF, (float) cornerRadius, (float) cornerRadius, paint);
        } else {
            canvas.drawOval(destRectF, paint);
        }

        // SRC_IN keeps the image only where the white mask was drawn. It stays set for the border,
        // which therefore shows only over pixels already drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The same rectangle is used as source and destination, so the image is cropped and not
        // scaled.
        canvas.drawBitmap(bitmap, srcRect, srcRect, paint);
        int borderColor = this.outlineColor;
        paint.setStyle(Paint.Style.STROKE);
        if (this.useImageColor) {
            // keep the border's alpha, take the colour from the image's average pixel
            int fallbackColor = Color.rgb(100, 100, 100);
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
            // Example: a border colour of 0x80FFFFFF with an average pixel of 0x336699 gives
            // 0x80336699. When no scaled bitmap comes back, grey 100,100,100 takes the place of
            // the average.
            borderColor = (borderColor & 0xFF000000) | (0xFFFFFF & (scaled != null ? scaled.getPixel(0, 0) | 0xFF000000 : fallbackColor));
        }

        paint.setColor(borderColor);
        paint.setStrokeWidth((float) outlineThickness);
        if (!circular) {
            canvas.drawRoundRect(destRectF, (float) cornerRadius, (float) cornerRadius, paint);
        } else {
            canvas.drawOval(destRectF, paint);
        }

        if (this.showBadge && this.badgeBitmap != null) {
            paint.setXfermode(null);
            int badgeWidth = this.badgeBitmap.getWidth();
            int badgeHeight = this.badgeBitmap.getHeight();
            Rect sourceBadge = new Rect(0, 0, badgeWidth, badgeHeight);
            // The badge is a square 25% of the avatar wide, centred horizontally with its top at
            // the border width; a 240 px avatar gets a 60 px badge at x = 90.
            badgeWidth = Math.round((float) size * 0.25F);
            int badgeX = size / 2 - badgeWidth / 2;
            int badgeY = outlineThickness;
            Rect destBadge = new Rect(badgeX, badgeY, badgeX + badgeWidth, badgeY + badgeWidth);
            canvas.drawBitmap(this.badgeBitmap, sourceBadge, destBadge, paint);
        }

        // The caller's bitmap is no longer usable after this.
        bitmap.recycle();
        return output;
    }

    /**
     * The language comes from the shared "DIALERWIDGETPREFS-0" file; every other setting comes
     * from this widget's own file. It then rebuilds the contact list and sets loaded.
     */
    public final void loadPreferences(Context context) {
        if (GridWidgetService.premium) {
            this.pendingSync = true;
        }

        final SharedPreferences sharedPrefs = context.getSharedPreferences("DIALERWIDGETPREFS-0", Context.MODE_PRIVATE);
        final SharedPreferences widgetPrefs = context.getSharedPreferences("DIALERWIDGETPREFS-" + this.widgetId, 0);
        this.theme = (int) DialerUtils.getIntPreference(widgetPrefs, "theme", context.getString(2131492931));
        // Theme 0 follows the system dark mode, 1 is dark and 2 is light; any other value leaves
        // darkTheme as it was.
        switch (this.theme) {
            case 0:
                this.darkTheme = DialerUtils.isDarkMode(context);
                break;
            case 1:
                this.darkTheme = true;
                break;
            case 2:
                this.darkTheme = false;
        }

        this.transparency = widgetPrefs.getInt("transparency", 5);
        this.listStyle = widgetPrefs.getBoolean("liststyle", true);
        this.roundCorners = widgetPrefs.getInt("roundcorners", 8);
        this.roundCorners = DialerUtils.dpToPx(context, this.roundCorners);
        this.borderSize = widgetPrefs.getInt("bordersize", 2);
        this.borderSize = DialerUtils.dpToPx(context, this.borderSize);
        // Default text size is 16 in list style and 12 otherwise.
        this.textSize = widgetPrefs.getInt("textsize", this.listStyle ? 16 : 12);
        widgetPrefs.getInt("dialpadtextsize", 30);
        widgetPrefs.getInt("phonenumbertextsize", 40);
        this.roundImage = widgetPrefs.getBoolean("roundimage", true);
        this.favoriteWithoutEffect = widgetPrefs.getBoolean("favoritewithouteffect", false);
        this.namePerLine = widgetPrefs.getBoolean("nameperline", false);
        this.nameBelowImage = widgetPrefs.getBoolean("namebelowimage", false);
        this.showDisplayName = widgetPrefs.getBoolean("displayname", true);
        widgetPrefs.getString("widgetname", "");
        widgetPrefs.getString("phonenumber", "");
        DialerUtils.getIntPreference(widgetPrefs, "backgroundtype", "2");
        this.itemBackground = (int) DialerUtils.getIntPreference(widgetPrefs, "itembackground", "1");
        String itemColors = widgetPrefs.getString("itemcolors", context.getString(2131492989));
        // Each colour preference holds several colours; the dark theme reads index 0 and the light
        // theme index 1, and the secondary text colour reads 2 or 3.
        this.itemColor = DialerUtils.parseColorAt(this.darkTheme ? 0 : 1, itemColors);
        this.ownItemColor = widgetPrefs.getBoolean("ownitemcolor", true);
        this.language = sharedPrefs.getString("language", "auto");
        this.numbers = widgetPrefs.getString("numbers", "");
        this.fvtTimestamp = widgetPrefs.getLong("fvt", 0L);
        this.effect = (int) DialerUtils.getIntPreference(widgetPrefs, "effect", "2");
        this.colorEffect = (int) DialerUtils.getIntPreference(widgetPrefs, "coloreffect", "0");
        String callColors = widgetPrefs.getString("callcolors", context.getString(2131492897));
        this.callColor = DialerUtils.parseColorAt(this.darkTheme ? 0 : 1, callColors);
        String messageColors = widgetPrefs.getString("messagecolors", context.getString(2131493002));
        this.messageColor = DialerUtils.parseColorAt(this.darkTheme ? 0 : 1, messageColors);
        String listNumberColors = widgetPrefs.getString("listnumbercolors", context.getString(2131492999));
        this.listNumberColor = DialerUtils.parseColorAt(this.darkTheme ? 0 : 1, listNumberColors);
        String textColors = widgetPrefs.getString("textcolors", context.getString(2131493039));
        this.textColor = DialerUtils.parseColorAt(this.darkTheme ? 0 : 1, textColors);
        String secondaryTextColors = widgetPrefs.getString("textcolors", context.getString(2131493039));
        this.secondaryTextColor = DialerUtils.parseColorAt(this.darkTheme ? 2 : 3, secondaryTextColors);
        String tintColors = widgetPrefs.getString("tintcolors", context.getString(2131493046));
        this.tintColor = DialerUtils.parseColorAt(this.darkTheme ? 0 : 1, tintColors);
        String borderColorValues = widgetPrefs.getString("bordercolors", context.getString(2131492892));
        this.borderColor = DialerUtils.parseColorAt(this.darkTheme ? 0 : 1, borderColorValues);
        this.useImageColor = widgetPrefs.getBoolean("useimagecolor", false);
        if (!this.pendingSync) {
            // without the extended features the default colours and sizes are used
            this.contactSize = this.listStyle ? 1 : 3;
            String defaultSecondaryTextColor = context.getString(2131493039);
            this.textColor = DialerUtils.parseColorAt(this.darkTheme ? 0 : 1, defaultSecondaryTextColor);
            defaultSecondaryTextColor = context.getString(2131493039);
            this.secondaryTextColor = DialerUtils.parseColorAt(this.darkTheme ? 2 : 3, defaultSecondaryTextColor);
            defaultSecondaryTextColor = context.getString(2131493046);
            this.tintColor = DialerUtils.parseColorAt(this.darkTheme ? 0 : 1, defaultSecondaryTextColor);
            defaultSecondaryTextColor = context.getString(2131492892);
            this.borderColor = DialerUtils.parseColorAt(this.darkTheme ? 0 : 1, defaultSecondaryTextColor);
            defaultSecondaryTextColor = context.getString(2131493002);
            this.messageColor = DialerUtils.parseColorAt(this.darkTheme ? 0 : 1, defaultSecondaryTextColor);
            defaultSecondaryTextColor = context.getString(2131492999);
            this.listNumberColor = DialerUtils.parseColorAt(this.darkTheme ? 0 : 1, defaultSecondaryTextColor);
        } else {
            // With pendingSync, the stored size is used; the default is 1 in list style and 3
            // otherwise.
            this.contactSize = widgetPrefs.getInt("contactsize", this.listStyle ? 1 : 3);
        }

        // Values below 1 are raised to 1, since the constructor indexes AVATAR_SIZES with
        // contactSize - 1.
        if (this.contactSize < 1) {
            this.contactSize = 1;
        }
        this.contactsPref = widgetPrefs.getString("contacts", (String) null);
        this.colorsPref = widgetPrefs.getString("colors", (String) null);
        // The existing list object is reused when there is one, so any other holder of it sees the
        // new contents.
        if (this.contacts != null) {
            this.contacts.clear();
        } else {
            this.contacts = new ArrayList();
        }

        int index;
        // Entries are read by index until a "CONTACT" key is missing or -1, and at most 256;
        // savePreferences() writes -1 just after the last entry.
        for (index = 0; index < 256 && widgetPrefs.getInt("CONTACT" + index, -1) != -1; index++) {
            ContactEntry contact = new ContactEntry();
            contact.id = widgetPrefs.getInt("ID" + index, -1);
            contact.packageName = widgetPrefs.getString("PACKAGENAME" + index, null);
            contact.mimeType = widgetPrefs.getString("MIMETYPE" + index, null);
            contact.dialerNumber = widgetPrefs.getString("DIALERNUMBER" + index, null);
            contact.personId = widgetPrefs.getInt("PERSON" + index, -1);
            contact.numberType = widgetPrefs.getInt("NUMBERTYPE" + index, 0);
            contact.numberTypeLabel = widgetPrefs.getString("NUMBERTYPESTR" + index, null);
            contact.number = widgetPrefs.getString("NUMBER" + index, null);
            contact.type = widgetPrefs.getInt("TYPE" + index, -1);
            contact.name = widgetPrefs.getString("NAME" + index, null);
            int contactId;
            // Only positive person ids are checked against the contacts provider; any failed query
            // leaves exists false.
            if (contact.personId > 0) {
                boolean exists = false;

                try {
                    Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{"contact_id"}, "contact_id=" + contact.personId, null, null);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            exists = true;
                        }
                        cursor.close();
                    }
                } catch (Exception ignored) {
                }

                // the stored contact is gone: look it up again by number or by mime type and data
                if (!exists) {
                    contactId = -1;
                    // A missing contact of type 0 is looked up again by its number; type 5 is
                    // looked up by mime type with data1 equal to the stored number. Other types
                    // keep their stored id.
                    if (contact.type == 0) {
                        contactId = DialerUtils.lookupContactId(context, contact.number);
                    } else if (contact.type == 5) {
                        contactId = 0;
                        String selection = "mimetype=? AND data1=?";
                        String[] selectionArgs = new String[]{String.valueOf(contact.mimeType), String.valueOf(contact.number)};

                        try {
                            Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{"contact_id"}, selection, selectionArgs, null);
                            if (cursor != null) {
                                if (cursor.getCount() > 0) {
                                    cursor.moveToFirst();
                                    contactId = DialerUtils.getIntColumn(cursor, "contact_id");
                                }
                                cursor.close();
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    // The person id is replaced only when the lookup found a positive id;
                    // otherwise the old id stays.
                    if (contactId > 0) {
                        contact.personId = contactId;
                    }
                }
            }

            contact.formattedNumber = widgetPrefs.getString("FORMATTEDNUMBER" + index, null);
            this.contacts.add(contact);
        }

        this.loaded = true;

    }

    /**
     * Writes up to 256 entries, each under keys ending in its list index, only after
     * loadPreferences() has run. Otherwise an empty edit is committed.
     */
    public final void savePreferences(ContactPicker picker) {
        String prefsName = "DIALERWIDGETPREFS-" + this.widgetId;
        int i = 0;
        final SharedPreferences sharedPrefs = picker.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

        if (loaded) {
            if (this.contacts != null) {
                int count = this.contacts.size();
                if (this.contacts.size() > 256) {
                    count = 256;
                }

                for (; i < count; i++) {
                    ContactEntry contact = (ContactEntry) this.contacts.get(i);

                    prefsEditor.putInt("CONTACT" + i, i);
                    prefsEditor.putInt("ID" + i, contact.id);
                    prefsEditor.putString("PACKAGENAME" + i, contact.packageName);
                    prefsEditor.putString("MIMETYPE" + i, contact.mimeType);
                    prefsEditor.putString("DIALERNUMBER" + i, contact.dialerNumber);
                    prefsEditor.putString("NUMBER" + i, contact.number);
                    prefsEditor.putString("NAME" + i, contact.name);
                    prefsEditor.putInt("PERSON" + i, contact.personId);
                    prefsEditor.putInt("TYPE" + i, contact.type);
                    prefsEditor.putInt("NUMBERTYPE" + i, contact.numberType);
                    prefsEditor.putString("NUMBERTYPESTR" + i, contact.numberTypeLabel);
                    prefsEditor.putString("FORMATTEDNUMBER" + i, contact.formattedNumber);
                }
                // end marker for loadPreferences()
                prefsEditor.putInt("CONTACT" + i, -1);
            }
        }
        prefsEditor.commit();
    }

    /**
     * Writes only these four keys synchronously with commit(), leaving the contact entries as they
     * are.
     */
    public final void persistState(Context context) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences("DIALERWIDGETPREFS-" + this.widgetId, 0).edit();

        editor.putString("contacts", this.contactsPref);
        editor.putString("colors", this.colorsPref);
        editor.putLong("fvt", this.fvtTimestamp);
        editor.putBoolean("lf", this.listFlag);
        editor.commit();
    }

    /**
     * Matching goes through findContact(), so the result depends on filterNumber; with remove true
     * and no match, nothing changes.
     */
    public final void addOrUpdateContact(ContactEntry contact, boolean remove) {
        if (this.contacts == null) {
            this.contacts = new ArrayList();
        }

        ContactEntry existingContact = this.findContact(contact);
        if (existingContact == null) {
            // A new entry is only added when remove is false. It takes the current filterNumber so
            // that findContact() can match it later.
            if (!remove) {
                contact.dialerNumber = this.filterNumber;
                this.contacts.add(contact);
            }

        } else {
            // For an existing entry, the flag is stored as its hidden mark (true hides it, false
            // un-hides it); removeHidden() does the actual removal.
            existingContact.hidden = remove;
        }
    }
}
