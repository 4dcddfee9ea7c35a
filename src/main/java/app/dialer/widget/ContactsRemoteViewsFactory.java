/*
 * Supplies the rows of a home-screen collection widget that shows phone contacts as a list or a
 * grid, and filters contacts against digits typed on a widget dialer. The constructor takes the
 * number list, colors and dialed number from the launching Intent, then either saves them to the
 * ContactWidgetStore or restores them from it. onDataSetChanged rebuilds `items`, a list of
 * ContactTag entries, from the semicolon-separated `contactsList`; loadMatches first rewrites that
 * list with the numbers matching the dialed digits. It also appends action rows that carry
 * negative person ids. getViewAt turns each tag into RemoteViews with a name, an avatar bitmap,
 * effects and click fill-in intents aimed at MainWidgetProvider.
 */
package app.dialer.widget;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.meltara.dialerwidget.GridWidgetService;
import com.meltara.dialerwidget.MainWidgetProvider;
import com.meltara.dialerwidget.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public final class ContactsRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Cache of phone-data rows built on the first loadMatches call; later calls rescan this list
     * instead of querying again.
     */
    public ArrayList contactEntries;
    public final Context context;
    /**
     * Numbers separated and terminated by ";", for example "123;456;", which onDataSetChanged
     * splits into rows.
     */
    public String contactsList;
    public final String contactColors;
    public String colors;
    public final String dialerNumber;
    public final ArrayList items;
    /**
     * Normalized dialed length seen by the previous loadMatches call; it decides which cached
     * entries are checked again.
     */
    public int previousLength;
    public final ContactWidgetStore settings;
    /**
     * While true, getViewAt draws blank rows because `items` is being rebuilt.
     */
    public boolean updating;
    public final GridWidgetService service;

    // Turns each dialed character into a regex character-class body; digits become their keypad letters.
    public static List toCharList(String s) {
        final ArrayList arrayList = new ArrayList();
        List letters;
        // The recursion converts the tail first and then puts the head in front. For "2a" the
        // result is [keypadLetters[2], "a"]. An empty string ends the recursion with an empty
        // list.
        if (s.length() >= 1) {
            letters = toCharList(s.substring(1));
        } else {
            return arrayList;
        }
        String character = "" + s.charAt(0);
        if (character.matches("[0-9]")) {
            letters.add(0, GridWidgetService.keypadLetters[Integer.parseInt(character)]);
        } else {
            letters.add(0, character);
        }
        return letters;
    }

    /**
     * Builds the factory for one widget instance; the widget id defaults to -1 when the Intent has
     * none.
     */
    public ContactsRemoteViewsFactory(final GridWidgetService service, final Context context, final Intent intent) {
        this.service = service;
        this.items = new ArrayList();
        this.context = context;
        this.contactsList = intent.getStringExtra("CONTACTS");
        this.dialerNumber = intent.getStringExtra("DIALERNUMBER");
        this.colors = intent.getStringExtra("COLORS");
        this.contactColors = intent.getStringExtra("CONTACTCOLORS");
        // If a dialed number is present, contactsList is replaced by the matching numbers before
        // the store is consulted. That match list is then what gets persisted below.
        if (this.dialerNumber != null) this.loadMatches(context);
        final int appWidgetId = intent.getIntExtra("appWidgetId", -1);
        this.settings = new ContactWidgetStore(context, appWidgetId, true);
        final boolean updateRequested = intent.getBooleanExtra("UPDATE", false);
        // When a list exists or the Intent asks for an update, the current list and colors are
        // written to the store, even if null. Otherwise both are restored, so a relaunch without
        // extras shows the last saved list.
        if (this.contactsList != null || updateRequested) {
            this.settings.contactsPref = this.contactsList;
            this.settings.colorsPref = this.colors;
            this.settings.persistState(context);
        } else {
            this.contactsList = this.settings.contactsPref;
            this.colors = this.settings.colorsPref;
        }
    }

    /**
     * Builds contactsList as the ";"-terminated numbers of phone rows that match the dialed
     * digits. With nothing dialed it lists the starred numbers instead. It sets the empty string
     * when there is no dialed number and null when the first query fails.
     */
    public final void loadMatches(final Context context) {
        String s = "";
        if (this.dialerNumber == null) {
            this.contactsList = s;
            return;
        }
        Cursor query = null;
        // The provider is queried only while the cache is empty; later calls reuse contactEntries.
        if (this.contactEntries == null) {
            final String[] projection = {"_id", "contact_id", "mimetype", "display_name", "sort_key", "data1", "data2", "starred", "data3", "is_super_primary"};
            try {
                final ContentResolver contentResolver = context.getContentResolver();
                // Only phone-number rows are read. They are ordered by sort key, and within a
                // contact the super-primary number comes first.
                query = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, "mimetype='vnd.android.cursor.item/phone_v2'", null, "sort_key COLLATE LOCALIZED ASC, is_super_primary DESC");
            } catch (Exception ignored) {}
        }
        String dialed = DialerUtils.normalizePhoneNumbers(this.dialerNumber, false);
        boolean freshLoad = false;
        int n2;
        if (this.contactEntries == null) {
            // A failed query leaves the cache null, so the next call tries the query again.
            if (query == null) {
                this.contactsList = null;
                return;
            }
            this.contactEntries = new ArrayList();
            n2 = query.getCount();
            freshLoad = true;
            query.moveToFirst();
        } else n2 = this.contactEntries.size();
        int dialedLength;
        if (dialed != null) dialedLength = dialed.length();
        else dialedLength = 0;

        String regex = null;
        // Each dialed character becomes one bracketed class, with optional whitespace allowed
        // between classes. For digits 2 and 3 this gives ".*[k2]\s*[k3].*", where kN is
        // keypadLetters[N], so letters may span a space inside the name key.
        if (dialedLength > 0 && dialed != null) {
            final List charClasses = toCharList(dialed);
            final StringBuilder regexBuilder = new StringBuilder();
            int i = 0;
            final Iterator iterator = charClasses.iterator();
            while (iterator.hasNext()) {
                final String charClass = (String) iterator.next();
                regexBuilder.append("[");
                regexBuilder.append(charClass);
                regexBuilder.append("]");
                if (i != charClasses.size() - 1) {
                    regexBuilder.append("\\s*");
                }
                ++i;
            }
            regex = ".*" + regexBuilder.toString() + ".*";
        }
        // A second normalized form of the dialed digits (flag true), used only for substring tests
        // against stored numbers.
        String lastDigits = DialerUtils.normalizePhoneNumbers(dialed, true);
        ContactEntry contactRecord = null;
        String previousNumber = null;
        int dataKind;
        for (int i2 = 0; i2 < n2; ++i2) {
            readRecord: {
                // On a fresh load each iteration reads the current cursor row and, on success,
                // appends a new record to the cache.
                if (freshLoad) {
                    String number;
                    try {
                        number = DialerUtils.getStringColumn(query, "data1");
                        // Consecutive rows with the same number are not read again
                        if (previousNumber != null && previousNumber.equals(number)) {
                            break readRecord;
                        }
                        contactRecord = new ContactEntry();
                    } catch (Exception ignored) {
                        break readRecord;
                    }
                    try {
                        contactRecord.dataKind = DialerUtils.getContactDataKind(DialerUtils.getStringColumn(query, "mimetype"));
                        contactRecord.displayName = DialerUtils.getStringColumn(query, "display_name");
                        contactRecord.starred = DialerUtils.getIntColumn(query, "starred");
                        contactRecord.number = number;
                        DialerUtils.getStringColumn(query, "data3");
                        String displayName = contactRecord.displayName;
                        if (displayName != null) {
                            contactRecord.lowerName = displayName.toLowerCase();
                        }
                        contactRecord.nameKey = DialerUtils.removeDiacritics(contactRecord.lowerName);
                        DialerUtils.getStringColumn(query, "sort_key");
                        // Only records of data kind 0 get their number normalized, so later
                        // substring tests compare like forms.
                        if (contactRecord.dataKind == 0) {
                            contactRecord.number = DialerUtils.normalizePhoneNumbers(contactRecord.number, false);
                        }
                        this.contactEntries.add(contactRecord);
                        previousNumber = number;
                    } catch (Exception ignored) {}
                } else {
                    contactRecord = (ContactEntry) this.contactEntries.get(i2);
                }
            }
            // The record is still null only if reading the very first row failed. The loop then
            // stops and the cursor is closed below.
            if (contactRecord == null) {
                break;
            }
            matchRecord: {
                try {
                    // With nothing dialed, every starred record is listed, and matchLength 0 marks
                    // it as checked at length zero.
                    if (dialedLength == 0 && contactRecord.starred == 1) {
                        s = s + contactRecord.number + ";";
                        contactRecord.matchLength = 0;
                    } else {
                        noMatch: {
                            // Matching starts at three digits, or seven when the input starts with
                            // "+". For example, "123" is matched but "+4912" is not.
                            if (dialed != null && (!dialed.startsWith("+") || dialed.length() >= 7) && dialed.length() >= 3) {
                                // lengthChange is the change in dialed length since the last run. When it
                                // grows, only records that matched at the previous length are
                                // checked again. When it shrinks, only records whose matchLength
                                // is at most the previous length are checked. On a fresh load (freshLoad)
                                // every record is checked.
                                int lengthChange = dialedLength - this.previousLength;
                                if ((lengthChange >= 0 && contactRecord.matchLength >= this.previousLength || lengthChange < 0 && contactRecord.matchLength <= this.previousLength || freshLoad)
                                        && (dialedLength > 0 || (dataKind = contactRecord.dataKind) == 0 || dataKind == 1)) {
                                    dataKind = contactRecord.dataKind;
                                    // Records of other data kinds, and kind 2 records without a
                                    // number, match only when their number contains lastDigits.
                                    if (dataKind != 0 && dataKind != 1 && (dataKind != 2 || contactRecord.number == null || contactRecord.number.length() <= 0)) {
                                        if (lastDigits == null) {
                                            break noMatch;
                                        }
                                        String number = contactRecord.number;
                                        if (number == null || !number.contains(lastDigits)) {
                                            break noMatch;
                                        }
                                    }
                                    // Without a name match the number itself has to contain the dialed digits
                                    String displayName = contactRecord.displayName;
                                    // A record with a real personId matches by name: the digits
                                    // fit the display name or lower-case name, or the keypad regex
                                    // matches nameKey. Otherwise its number must contain
                                    // lastDigits. When lastDigits is null this test is skipped and
                                    // the record counts as a match.
                                    if (displayName != null && dialed != null
                                            && (contactRecord.personId == -1 || !DialerUtils.nameMatchesDigits(displayName, dialed) && !DialerUtils.nameMatchesDigits(contactRecord.lowerName, dialed))
                                            && (contactRecord.personId == -1 || regex == null || regex.length() <= 0 || !Pattern.matches(regex, contactRecord.nameKey))
                                            && lastDigits != null) {
                                        String number = contactRecord.number;
                                        if (number == null || !number.contains(lastDigits)) {
                                            break noMatch;
                                        }
                                    }
                                    s = s + contactRecord.number + ";";
                                    // Storing the current length makes the record eligible again
                                    // when the next call types more digits.
                                    contactRecord.matchLength = dialedLength;
                                    break matchRecord;
                                }
                            }
                        }
                        // A miss stores previousLength - 1. For example, from 3 digits a miss at 4
                        // stores 2. Typing a fifth digit needs 2 >= 4, so the record is skipped;
                        // deleting back to 3 needs 2 <= 4, so it is checked again.
                        if (dialedLength > 2) {
                            contactRecord.matchLength = this.previousLength - 1;
                        }
                    }
                } catch (Exception ignored2) {}
            }
            // The cursor advances every iteration, including rows skipped as duplicates, so row i2
            // stays aligned with the loop.
            if (freshLoad) query.moveToNext();
        }
        if (freshLoad) query.close();
        // Remembered so the next call can compute how the dialed length changed.
        this.previousLength = dialedLength;
        this.contactsList = s;
    }

    @Override
    public int getCount() {
        // The item count is the size of `items` as last rebuilt by onDataSetChanged.
        return this.items.size();
    }

    @Override
    public long getItemId(int n) {
        // The position serves as the id; hasStableIds reports false to match.
        return n;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host use its default loading view.
        return null;
    }

    @Override
    public RemoteViews getViewAt(final int n) {
        final ContactWidgetStore settings = this.settings;
        // The flag is OR'd with the static premium flag, so once set it stays set for this store.
        settings.pendingSync = GridWidgetService.premium || settings.pendingSync;
        final Context context = this.context;
        // Theme 0 follows the system dark mode; preferences are reloaded when the stored dark flag
        // no longer matches it.
        if (settings.theme == 0 && settings.darkTheme != DialerUtils.isDarkMode(context)) {
            settings.loadPreferences(context);
        }
        this.settings.updateBitmaps();
        final int layoutId = settings.listStyle ? R.layout.widget_item_list : R.layout.widget_item_grid;
        final RemoteViews item = new RemoteViews(context.getPackageName(), layoutId);
        if (n <= this.items.size() - 1) {
            int iconResId;
            ContactEntry contact;
            ContactTag contactTag;
            if (!this.updating && n < this.items.size()) {
                contactTag = (ContactTag) this.items.get(n);
            } else {
                contactTag = null;
            }
            if (contactTag != null) {
                final int startIndex2 = contactTag.personId;
                final String contactNumber = contactTag.number;
                contact = contactTag.contact;
                String displayName = "";

                settings.outlineColor = settings.borderColor;
                // Negative person ids mark action rows with fixed labels: -1 search info, -3
                // phone, -4 messaging, -5 new contact. -2 and other negatives keep an empty name.
                // Ids 0 and up are looked up in the contacts provider.
                switch (startIndex2) {
                    case -1:
                        displayName = context.getResources().getString(R.string.widget_search_info);
                        break;
                    case -3:
                        displayName = context.getResources().getString(R.string.phone);
                        break;
                    case -4:
                        displayName = context.getResources().getString(R.string.messaging);
                        break;
                    case -5:
                        displayName = context.getResources().getString(R.string.new_contact);
                        break;
                    case -2:
                    default:
                        if (startIndex2 >= 0) {
                            String[] contactQueryArray = {"display_name"};
                            final Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, startIndex2);
                            Cursor query2 = null;
                            try {
                                query2 = context.getContentResolver().query(uri, contactQueryArray, null, null, null);
                            } catch (Exception ignored) {}
                            if (query2 != null && query2.moveToFirst()) {
                                try {
                                    displayName = DialerUtils.getStringColumn(query2, "display_name");
                                } finally {
                                    query2.close();
                                }
                            } else if (query2 != null) query2.close();
                        }
                        break;
                }
                boolean starred = false;

                // The starred flag is read with a separate query on the same contact URI; it is
                // false when the query fails or returns no row.
                if (startIndex2 >= 0) {
                    Cursor query3 = null;
                    String[] contactQueryArray = {"starred"};
                    final Uri uri2 = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, startIndex2);
                    try {
                        query3 = context.getContentResolver().query(uri2, contactQueryArray, null, null, null);
                    } catch (Exception ignored) {}
                    if (query3 != null && query3.moveToFirst()) {
                        try {
                            starred = (query3.getInt(0) == 1);
                        } finally {
                            query3.close();
                        }
                    } else if (query3 != null) query3.close();
                }
                // The favorite badge shows in list style, or in grid style only for rows without a
                // typed contact or with contact type 0.
                this.settings.showBadge = (starred && (this.settings.listStyle || contact == null || contact.type == 0));
                // Each action id gets a fixed drawable resource; 0 means there is no resource, so
                // contacts fall back to their photo or a letter avatar.
                switch (startIndex2) {
                    case -5:
                        iconResId = 2131034141;
                        break;
                    case -4:
                        iconResId = 2131034172;
                        break;
                    case -3:
                        iconResId = 2131034120;
                        break;
                    case -1:
                        iconResId = 2131034140;
                        break;
                    case -2:
                    default:
                        iconResId = 0;
                        break;
                }
                final Context serviceContext = this.service;
                String avatarName = displayName;
                Bitmap largeIcon = null;
                if (startIndex2 >= 0) {
                    final ContentResolver contentResolver2 = context.getContentResolver();
                    final Uri uri3 = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, startIndex2);
                    InputStream photoStream = null;
                    try {
                        // Asks for the high-resolution photo; on failure or when there is none,
                        // largeIcon stays null.
                        photoStream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver2, uri3, true);
                    } catch (Exception ignored) {}
                    if (photoStream != null) {
                        try {
                            largeIcon = BitmapFactory.decodeStream(photoStream);
                            photoStream.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (largeIcon != null) {
                        largeIcon = DialerUtils.resizeSquare(largeIcon, this.settings.avatarSizePx);
                    }
                }
                // For action rows the fixed icon replaces any photo.
                if (iconResId != 0) {
                    largeIcon = DialerUtils.resizeSquare(BitmapFactory.decodeResource(serviceContext.getResources(), iconResId), this.settings.avatarSizePx);
                }
                // Action rows pass "?" as the avatar text instead of their label.
                if (startIndex2 < 0) {
                    avatarName = "?";
                }
                String lastName2 = displayName;
                int n4 = this.settings.transparency;
                int colorEffect = this.settings.colorEffect;
                boolean b2 = false;
                // Unless pendingSync is set, real contacts from the sixth row (n = 5) on show a
                // placeholder name, 20 percent transparency and color effect 1. b2 marks these
                // rows.
                if (!this.settings.pendingSync && n >= 5 && startIndex2 >= 0) {
                    lastName2 = context.getResources().getString(R.string.contact_last_name);
                    b2 = true;
                    n4 = 20;
                    colorEffect = 1;
                }
                String avatarText;
                Bitmap bitmap2 = largeIcon;
                // Without a photo or icon, a letter avatar is drawn. It uses the tag color, or,
                // when that is 0, the color the store gives for this person id.
                if (bitmap2 == null) {
                    int itemColor = contactTag.itemColor;

                    if (itemColor == 0) {
                        itemColor = ContactWidgetStore.getItemColor(context, startIndex2);
                    }
                    avatarText = DialerUtils.stripPrefix(avatarName, DialerUtils.getNamePrefix(context, startIndex2));
                    bitmap2 = this.settings.createLetterAvatar(itemColor, avatarText, this.settings.avatarSizePx);
                }
                Bitmap bitmap4;
                // Badged favorites skip the color effect when favoriteWithoutEffect is set, except
                // for placeholder rows.
                if (this.settings.favoriteWithoutEffect && this.settings.showBadge && !b2) {
                    bitmap4 = bitmap2;
                } else if (startIndex2 >= 0) {
                    // The color effect applies to contact rows only; action rows keep their bitmap
                    // unchanged.
                    switch (colorEffect) {
                        case 1:
                            bitmap4 = DialerUtils.applyGrayscale(bitmap2, null, 0);
                            break;
                        case 2:
                            bitmap4 = DialerUtils.applyGrayscale(bitmap2, null, this.settings.tintColor);
                            break;
                        case 3:
                            bitmap4 = DialerUtils.applyGrayscale(bitmap2, DialerUtils.INVERT_MATRIX, 0);
                            break;
                        case 0:
                        default:
                            bitmap4 = bitmap2;
                            break;
                    }
                }
                else bitmap4 = bitmap2;

                largeIcon = this.settings.roundBitmap(bitmap4, this.settings.roundCorners, this.settings.roundImage);
                // In grid style a small status icon is drawn on the avatar: an error icon for type
                // 1, the app icon for type 5. It is centered horizontally, 20 percent of the
                // avatar width wide and placed borderSize from the top. For a 100 px avatar it is
                // 20 px wide and spans x 40 to 60.
                if (contact != null && !this.settings.listStyle) {
                    Bitmap bitmap5 = null;
                    switch (contact.type) {
                        case 1:
                            bitmap5 = BitmapFactory.decodeResource(serviceContext.getResources(), R.drawable.ic_error_black_18dp);
                            break;
                        case 5:
                            bitmap5 = DialerUtils.getAppIcon(context, contact.packageName);
                            break;
                    }
                    if (bitmap5 != null) {
                        final Paint paint = new Paint();
                        final Rect rect = new Rect(0, 0, bitmap5.getWidth(), bitmap5.getHeight());
                        final int round = Math.round(largeIcon.getWidth() * 0.2f);
                        final int n6 = largeIcon.getWidth() / 2 - round / 2;
                        final int borderSize = this.settings.borderSize;
                        final Canvas canvas = new Canvas(largeIcon);
                        canvas.drawBitmap(bitmap5, rect, new Rect(n6, borderSize, n6 + round, borderSize + round), paint);
                    }
                }
                if (largeIcon != null) {
                    final int width = largeIcon.getWidth();
                    final int height = largeIcon.getHeight();
                    // Text and border sizes scale from the nominal avatar size to the actual
                    // bitmap width. For example, avatarSizePx 120 with text size 24 px gives a
                    // divisor of 5, so a 120 px bitmap gets 24 px text.
                    final int textSizePx = this.settings.textSize * this.settings.pxPerDp;
                    int round2 = 0;
                    if (textSizePx != 0) {
                        // Integer division: if avatarSizePx is smaller than textSizePx the divisor becomes
                        // 0 and this throws. The same holds for borderSize below.
                        round2 = Math.round((float) width / (this.settings.avatarSizePx / textSizePx));
                    }
                    final int borderSize2 = this.settings.borderSize;
                    int round3 = 0;
                    if (borderSize2 != 0) {
                        round3 = Math.round((float) width / (this.settings.avatarSizePx / borderSize2));
                    }
                    final Canvas canvas2 = new Canvas(largeIcon);
                    if (lastName2 != null && !this.settings.nameBelowImage && this.settings.showDisplayName && !this.settings.listStyle) {
                        final TextPaint paint2 = new TextPaint();
                        paint2.setStyle(Paint.Style.STROKE);
                        paint2.setStrokeWidth(round2 * 0.25f);
                        paint2.setColor(this.settings.secondaryTextColor);
                        paint2.setAntiAlias(true);
                        paint2.setTextSize((float)round2);
                        // The available text width is the bitmap width minus a 5 percent margin on
                        // each side and two borders. A 120 px bitmap with no border gives 108.
                        final int n8 = Math.round(width - width * 0.05f * 2.0f - round3 * 2);
                        // Outline first, then the filled text on top
                        this.settings.drawNameText(canvas2, paint2, n8, height, lastName2, width, (float)round3);
                        paint2.setColor(this.settings.textColor);
                        paint2.setStyle(Paint.Style.FILL);
                        // SRC_ATOP draws the fill only where the canvas already has pixels, so the
                        // text stays within the avatar shape.
                        paint2.setXfermode(this.settings.srcAtopMode);
                        this.settings.drawNameText(canvas2, paint2, n8, height, lastName2, width, (float)round3);
                        paint2.setXfermode(null);
                    }
                }
                // Effects 1 and 2 tilt the avatar around different axes; any other value leaves it
                // flat.
                switch (this.settings.effect) {
                    case 1:
                        largeIcon = DialerUtils.rotateBitmap3d(largeIcon, 15.0f, 0.0f);
                        break;
                    case 2:
                        largeIcon = DialerUtils.rotateBitmap3d(largeIcon, 0.0f, 10.0f);
                        break;
                }

                if (n4 > 0 && largeIcon != null) {
                    // Transparency is a percentage turned into paint alpha. For example, 20 gives
                    // round(0.8 * 255) = 204.
                    final int round4 = Math.round((1.0f - n4 / 100.0f) * 255.0f);
                    final int width2 = largeIcon.getWidth();
                    final int height2 = largeIcon.getHeight();
                    Bitmap bitmap10 = null;
                    try {
                        bitmap10 = Bitmap.createBitmap(width2, height2, Bitmap.Config.ARGB_8888);
                    } catch (Exception ignored) {}
                    // If the copy cannot be allocated, the opaque bitmap is kept.
                    if (bitmap10 != null) {
                        final Canvas canvas3 = new Canvas(bitmap10);
                        canvas3.drawARGB(0, 0, 0, 0);
                        final Paint alphaPaint = new Paint();
                        alphaPaint.setAlpha(round4);
                        canvas3.drawBitmap(largeIcon, 0.0f, 0.0f, alphaPaint);
                        largeIcon = bitmap10;
                    }
                }
                if (largeIcon != null)
                    item.setImageViewBitmap(R.id.item_image, largeIcon);

                boolean showButtons = false;
                // The separate name view is used in list style, or in grid style when the name
                // goes below the image; otherwise it is hidden and the frame background is
                // cleared.
                if (this.settings.listStyle || (this.settings.nameBelowImage && this.settings.showDisplayName)) {
                    item.setTextViewText(R.id.item_name, lastName2);
                    if (!this.settings.listStyle) {
                        item.setInt(R.id.item_name, "setBackgroundColor", this.settings.secondaryTextColor);
                    }
                    item.setTextViewTextSize(R.id.item_name, TypedValue.COMPLEX_UNIT_DIP, (float)this.settings.textSize);
                    item.setTextColor(R.id.item_name, this.settings.textColor);
                    item.setViewVisibility(R.id.item_name, View.VISIBLE);
                    item.setTextColor(R.id.contact_number, this.settings.listNumberColor);
                    item.setTextViewTextSize(R.id.contact_number, TypedValue.COMPLEX_UNIT_DIP, this.settings.textSize * 0.7f);
                    if (this.settings.listStyle) {
                        int tintColor;
                        if (this.settings.ownItemColor) {
                            tintColor = this.settings.itemColor;
                        } else tintColor = 0;

                        DialerUtils.applyBackground(item, R.id.item_frame, MainWidgetProvider.getBackgroundStyle(null, null, this.settings.itemBackground, this.settings.darkTheme), tintColor, false);
                        if (startIndex2 >= 0) {
                            // Call and message buttons appear only for real contacts whose number
                            // looks like a phone number and whose typed contact is absent or of
                            // type 0.
                            showButtons = (DialerUtils.isPhoneNumber(contactNumber) && (contact == null || contact.type == 0));
                            item.setImageViewBitmap(R.id.item_call, this.settings.callBitmap);
                            item.setImageViewBitmap(R.id.item_message, this.settings.messageBitmap);
                        }
                        // Without buttons, the message slot shows the contact's status icon
                        // instead: an error icon for type 1, or the app icon.
                        if (!showButtons && contact != null) {
                            Bitmap bitmap12;
                            if (contact.type == 1) {
                                bitmap12 = DialerUtils.resizeSquare(BitmapFactory.decodeResource(serviceContext.getResources(), R.drawable.ic_error_black_18dp), this.settings.iconSize);
                            } else {
                                bitmap12 = DialerUtils.resizeSquare(DialerUtils.getAppIcon(context, contact.packageName), this.settings.iconSize);
                            }
                            item.setImageViewBitmap(R.id.item_message, bitmap12);
                        }

                        String labelPrefix = null;
                        if (contact != null && contact.type == 1) {
                            labelPrefix = DialerUtils.resolveLabelText(context, contact.numberType, contact.type, contact.numberTypeLabel) + ": ";
                        }
                        String numberText;
                        // Contacts of types other than 0 and 1 show their type label in place of a
                        // number. The rest show "label: number", with the label taken from the
                        // typed contact or looked up from the first PhoneLookup row.
                        if (contact != null && contact.type != 0 && contact.type != 1) {
                            numberText = contact.numberTypeLabel;
                        } else {
                            final StringBuilder sb5 = new StringBuilder();
                            String labelText = "";
                            if (startIndex2 >= 0) {
                                if (labelPrefix != null) {
                                    labelText = labelPrefix;
                                } else if (contactNumber != null && contactNumber.length() != 0) {
                                    Cursor query5 = null;
                                    String[] contactQueryArray = {"number", "label", "type"};
                                    final Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactNumber));
                                    try {
                                        query5 = context.getContentResolver().query(lookupUri, contactQueryArray, null, null, null);
                                    } catch (Exception ignored) {}
                                    if (query5 != null && query5.getCount() > 0) {
                                        try {
                                            if (query5.moveToNext()) {
                                                final int labelType = DialerUtils.getIntColumn(query5, "type");
                                                final String customLabel = DialerUtils.getStringColumn(query5, "label");
                                                labelText = DialerUtils.resolveLabelText(context, labelType, 0, customLabel) + ": ";
                                            }
                                        } catch (Exception ignored) {}
                                    }
                                    if (query5 != null) query5.close();
                                }
                            }
                            sb5.append(labelText);
                            numberText = sb5.append(DialerUtils.formatNumberForDisplay(contactNumber, false)).toString();
                        }
                        item.setTextViewText(R.id.contact_number, numberText);
                    }
                } else {
                    item.setInt(R.id.item_frame, "setBackgroundResource", 0);
                    item.setViewVisibility(R.id.item_name, View.GONE);
                }
                // Call is visible only with buttons; message also shows for any typed contact; the
                // number line is hidden for action rows.
                int[] array = {R.id.item_call};
                DialerUtils.setViewsVisibility(item, array, (showButtons ? View.VISIBLE : View.GONE));
                array = new int[]{R.id.item_message};
                DialerUtils.setViewsVisibility(item, array, (showButtons || contact != null) ? View.VISIBLE : View.GONE);
                array = new int[]{R.id.contact_number};
                DialerUtils.setViewsVisibility(item, array, (startIndex2 < 0) ? View.GONE : View.VISIBLE);
                // These extras travel with the row click to MainWidgetProvider. The action name
                // carries the widget id, so clicks from different widget instances stay apart.
                final Bundle bundle = new Bundle();
                bundle.putInt("POSITION", n);
                bundle.putString("NUMBER", contactNumber);
                bundle.putLong("PERSON", (long)startIndex2);
                bundle.putString("NAME", displayName);
                if (contact != null && contact.type != 0) {
                    bundle.putInt("ID", contact.id);
                    bundle.putInt("TYPE", contact.type);
                    bundle.putString("MIMETYPE", contact.mimeType);
                    bundle.putString("PACKAGENAME", contact.packageName);
                }
                // Only the new-contact row carries the dialed digits.
                if (startIndex2 == -5 && this.dialerNumber != null) {
                    bundle.putString("DIALERNUMBER", this.dialerNumber);
                }
                final Intent intent = new Intent(context, MainWidgetProvider.class);
                intent.setAction("DIALERWIDGET.ITEMCLICK_" + this.settings.widgetId);
                bundle.putBoolean("FULL", this.settings.pendingSync);
                intent.putExtras(bundle);
                item.setOnClickFillInIntent(R.id.item_frame, intent);
                // The list buttons reuse the phone (-3) and messaging (-4) person ids with a
                // BUTTON flag. Their FULL flag comes from the static premium flag, not from
                // pendingSync. Without buttons, the message slot reuses the row intent.
                if (this.settings.listStyle)
                    if (showButtons) {
                        final Bundle b8 = new Bundle();
                        b8.putInt("POSITION", n);
                        b8.putString("NUMBER", contactNumber);
                        b8.putLong("PERSON", -3L);
                        b8.putString("NAME", displayName);
                        b8.putBoolean("BUTTON", true);
                        final Intent intent2 = new Intent(context, MainWidgetProvider.class);
                        intent2.setAction("DIALERWIDGET.ITEMCLICK");
                        b8.putBoolean("FULL", GridWidgetService.premium);
                        intent2.putExtras(b8);
                        item.setOnClickFillInIntent(R.id.item_call, intent2);
                        final Bundle b9 = new Bundle();
                        b9.putInt("POSITION", n);
                        b9.putString("NUMBER", contactNumber);
                        b9.putLong("PERSON", -4L);
                        b9.putString("NAME", displayName);
                        b9.putBoolean("MESSAGE", true);
                        b9.putBoolean("BUTTON", true);
                        final Intent intent3 = new Intent(context, MainWidgetProvider.class);
                        intent3.setAction("DIALERWIDGET.ITEMCLICK");
                        b9.putBoolean("FULL", GridWidgetService.premium);
                        intent3.putExtras(b9);
                        item.setOnClickFillInIntent(R.id.item_message, intent3);
                    } else
                        item.setOnClickFillInIntent(R.id.item_message, intent);
            }
        }
        return item;
    }

    @Override
    public int getViewTypeCount() {
        // Five view types are declared; getViewAt itself uses two layouts.
        return 5;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        final Context context = this.context;
        final ContactWidgetStore settings = this.settings;
        if (settings != null) {
            settings.loadPreferences(context);
            this.settings.updateBitmaps();
        }
        // contactSize is a 1-based index into AVATAR_SIZES.
        this.settings.avatarSizePx = DialerUtils.dpToPx(context, ContactWidgetStore.AVATAR_SIZES[this.settings.contactSize - 1]);
        if (this.dialerNumber != null) this.loadMatches(context);

        String normalizedNumber = null ;
        int length = 0;
        int contactId = -1;
        int colorValue = 0;

        normalizedNumber = DialerUtils.normalizePhoneNumbers(this.dialerNumber, false);
        if (normalizedNumber != null) {
            length = normalizedNumber.length();
        } else length = 0;

        // With one or two digits typed, rows come from stored contacts whose dialerNumber equals
        // the raw dialed string exactly, followed by a new-contact row.
        if (!DialerUtils.isEmpty(this.dialerNumber) && length > 0 && length < 3) {
            if (this.settings.contacts != null) {
                this.updating = true;
                this.items.clear();
                ContactTag tag = null;
                ContactEntry cRecord = null;
                for (int i = 0; i < this.settings.contacts.size(); i++) {
                    cRecord = (ContactEntry) this.settings.contacts.get(i);
                    if (cRecord != null && cRecord.dialerNumber != null && cRecord.dialerNumber.equals(this.dialerNumber)) {
                        contactId = cRecord.personId;
                        colorValue = ContactWidgetStore.getItemColor(context, contactId);
                        tag = new ContactTag(cRecord.number, contactId, colorValue, cRecord);
                        this.items.add(tag);
                    }
                }
                this.updating = false;
            }
            this.items.add(new ContactTag(this.dialerNumber, -5, 0, null));
        } else {
            this.items.clear();
            // Each number is resolved to a contact id through PhoneLookup. Numbers with no
            // contact, numbers of two or fewer characters, and repeats of an already added contact
            // are dropped.
            if (this.contactsList != null) {
                // Entries are positional. Index colorIndex also selects the matching entry in the colors
                // and contact colors lists, so all three lists must stay aligned.
                final String[] split = this.contactsList.split("[;]");
                final int[] array = new int[split.length];
                final String[] array2 = new String[split.length];
                for (int i = 0; i < array.length; ++i)
                    array[i] = -1;

                int n2 = 0;
                String s;
                final int length2 = split.length;
                int colorIndex = 0;
                int colorVal = 0;
                boolean dialedNumberListed = false;
                String[] colorValues = null;
                String[] contactColorValues = null;
                if (this.colors != null)  colorValues = this.colors.split("[;]");
                if (this.contactColors != null) contactColorValues = this.contactColors.split("[;]");
                for (int number_index = 0; number_index < length2; ++number_index) {
                    s = split[number_index];
                    contactId = -1;
                    if (s != null && s.length() != 0) {
                        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(s));
                        Cursor rCursor = null;
                        try {
                            rCursor = context.getContentResolver().query(uri, new String[]{"_id"}, null, null, null);
                        } catch (Exception ignored) { }
                        if (rCursor != null && rCursor.getCount() > 0)
                            try {
                                if (rCursor.moveToNext())
                                    contactId = DialerUtils.getIntColumn(rCursor, "_id");
                            } catch (Exception ignored) { }

                        if (rCursor != null) rCursor.close();
                    }

                    boolean isNew = true;
                    if (contactId != -1) {
                        if (contactId != -1) {
                            int j = 0;
                            // Skip contacts that were already added
                            while (j < length2 && j != n2) {
                                if (array[j] == contactId) {
                                    isNew = false;
                                    break;
                                }
                                ++j;
                            }
                        }
                        if (isNew && s.length() > 2) {
                            if (colorValues != null)
                                try {
                                    Integer.valueOf(colorValues[colorIndex]);
                                } catch (Exception ignored) { }
                            if (contactColorValues != null)
                                try {
                                    // A missing or unparsable entry keeps the previous colorVal,
                                    // so that color carries over to the next row.
                                    colorVal = Integer.valueOf(contactColorValues[colorIndex]);
                                } catch (Exception ignored) { }
                            if (this.dialerNumber != null) {
                                // Numbers are considered equal when their last 9 digits match
                                int d1 = s.length() - 9;
                                if (d1 < 0)
                                    d1 = 0;

                                int d2 = this.dialerNumber.length() - 9;
                                if (d2 < 0)
                                    d2 = 0;
                                if (this.dialerNumber.substring(d2).compareTo(s.substring(d1)) == 0)
                                    dialedNumberListed = true;
                            }
                            this.items.add(new ContactTag(s, contactId, colorVal, null));
                            array[n2] = contactId;
                            array2[n2] = s;
                            ++n2;
                        }
                    }
                    // The index advances for every split entry, including dropped ones.
                    ++colorIndex;
                }

                // Action rows use the same length rule as loadMatches. The search row is added
                // only when the dialed number is not already in the list.
                if (this.dialerNumber != null && (!this.dialerNumber.startsWith("+") || this.dialerNumber.length() >= 7) && this.dialerNumber.length() >= 3) {
                    this.items.add(new ContactTag(this.dialerNumber, -3, 0, null));
                    this.items.add(new ContactTag(this.dialerNumber, -4, 0, null));
                    if (!dialedNumberListed)
                        this.items.add(new ContactTag(this.dialerNumber, -1, 0, null));
                }
            }
        }
        // listFlag mirrors the static premium flag after every rebuild.
        this.settings.listFlag = GridWidgetService.premium;
    }

    @Override
    public void onDestroy() {
    }
}
