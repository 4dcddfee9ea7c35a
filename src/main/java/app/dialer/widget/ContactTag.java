package app.dialer.widget;

/**
 * This ties a label and its start and end indices to the contact it refers to.
 */
public final class ContactTag {
    public final ContactEntry contact;
    public final String label;
    public final int startIndex;
    public final int endIndex;

    public ContactTag(String label, int startIndex, int endIndex, ContactEntry contact) {
        this.label = label;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.contact = contact;
    }
}
