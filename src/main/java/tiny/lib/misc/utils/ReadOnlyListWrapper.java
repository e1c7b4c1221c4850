/*
 * Presents a list, or a SparseArray's values, as a read-only Enumerable. AbstractList's mutators
 * throw, so only get and size reach the data.
 */
package tiny.lib.misc.utils;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import android.util.SparseArray;

/**
 * A read-only view of a list. Every change through it throws UnsupportedOperationException.
 */
public class ReadOnlyListWrapper<E> extends AbstractList<E> implements Enumerable<E> {
    private final List<? extends E> source;

    public ReadOnlyListWrapper(List<? extends E> source) {
        // Kept by reference: later changes to source show through this view.
        this.source = source;
    }

    /** Copies the values of the array in the order of their keys. */
    public ReadOnlyListWrapper(SparseArray<? extends E> values) {
        // A copy, so later changes to values are not seen; valueAt walks keys in ascending order,
        // so keys 7, 2, 9 give the items of 2, 7, 9.
        ArrayList<E> copy = new ArrayList<E>(values.size());
        for (int i = 0; i < values.size(); i++)
            copy.add(values.valueAt(i));
        this.source = copy;
    }

    @Override
    public E get(int index) {
        return source.get(index);
    }

    @Override
    public int size() {
        return source.size();
    }
}
