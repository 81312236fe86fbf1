/*
 * Stand-in for the support library's ArraySet under the obfuscated name that AudioCacheService
 * uses (android.support.v4.f.b); no registry serves that name. The served
 * android.support.v4.util.ArraySet is final, so this set hands every call on to one.
 */
package android.support.v4.f;

import android.support.v4.util.ArraySet;

import java.util.AbstractSet;
import java.util.Iterator;

public final class b<E> extends AbstractSet<E> {
    private final ArraySet<E> set = new ArraySet<>();

    @Override
    public boolean add(E element) {
        return set.add(element);
    }

    @Override
    public boolean remove(Object element) {
        return set.remove(element);
    }

    @Override
    public boolean contains(Object element) {
        return set.contains(element);
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
