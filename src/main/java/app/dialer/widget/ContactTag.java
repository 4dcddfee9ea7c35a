package app.dialer.widget;

/**
 * Ties a grid item's number, its person id (a contact id, or a negative code for the search, call,
 * SMS and new-contact items) and its avatar colour (0 for the default) to the contact it came from.
 */
public final class ContactTag {
    public final ContactEntry contact;
    public final String number;
    public final int personId;
    public final int itemColor;

    public ContactTag(String number, int personId, int itemColor, ContactEntry contact) {
        this.number = number;
        this.personId = personId;
        this.itemColor = itemColor;
        this.contact = contact;
    }
}
