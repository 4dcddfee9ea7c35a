// Stand-in for Google Play Billing's read-only list constants: DEFAULT is the empty list.
package collect;

public final class ImmutableList {

    public static final ListSource DEFAULT = new ArrayBackedList(new Object[0], 0);
}
