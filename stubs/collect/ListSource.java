// Stand-in for Google Play Billing's read-only list type.
package collect;

import java.util.AbstractList;

public abstract class ListSource extends AbstractList {
}
