package app.dialer.widget;

/**
 * One stored or listed entry of a contact: a phone number, an e-mail address or an app's data row.
 */
public final class ContactEntry {
    public String number;
    public String name;
    public int id;
    public String packageName;
    public String dialerNumber;
    public int personId;
    public int numberType;
    public String numberTypeLabel;
    public String formattedNumber;
    public String mimeType;
    public int type;
    public boolean hidden;
    /**
     * Flipped by a click on a picker row; the value before the flip goes to addOrUpdateContact.
     */
    public boolean checked;
    public int dataKind;
    public String displayName;
    public int starred;
    public String lowerName;
    public String nameKey;
    public int matchLength;
}
