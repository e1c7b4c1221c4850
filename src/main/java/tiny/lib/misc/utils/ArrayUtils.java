/*
 * Picks array capacities as powers of two, never below 4.
 */
package tiny.lib.misc.utils;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    /** An array capacity of at least need that leaves room to grow: the next power of two. */
    public static int idealCapacity(int need) {
        int cap = 4;
        // Doubles until need fits: need 3 gives 4, need 5 gives 8, need 100 gives 128.
        while (cap < need)
            cap <<= 1;
        return cap;
    }
}
