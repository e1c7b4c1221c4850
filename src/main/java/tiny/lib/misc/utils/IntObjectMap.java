package tiny.lib.misc.utils;

import android.util.SparseArray;

/**
 * Objects by int key.
 */
public class IntObjectMap<E> extends SparseArray<E> {
}
