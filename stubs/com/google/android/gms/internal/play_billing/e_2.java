// Stand-in for Google Play Billing's read-only list: a copy of the given entries.
package com.google.android.gms.internal.play_billing;

import java.util.AbstractList;
import java.util.Collection;

public class e_2 extends AbstractList {

    public final Object[] items;

    public e_2(Object[] items) {
        this.items = items;
    }

    public static e_2 l(Collection entries) {
        return new e_2(entries.toArray());
    }

    @Override
    public Object get(int index) {
        return items[index];
    }

    @Override
    public int size() {
        return items.length;
    }
}
