package tiny.lib.misc.utils;

import android.util.SparseIntArray;

/**
 * Ints by int key.
 */
public class IntIntMap extends SparseIntArray {
}
