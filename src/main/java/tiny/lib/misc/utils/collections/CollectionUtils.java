/*
 * Returns the given int-keyed maps as they are.
 */
package tiny.lib.misc.utils.collections;

import tiny.lib.misc.utils.IntIntMap;
import tiny.lib.misc.utils.IntObjectMap;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    /** The map itself; its callers hold their own lock around it. */
    public static <E> IntObjectMap<E> wrap(IntObjectMap<E> map) {
        // Nothing is wrapped or copied: changes through the result change map itself.
        return map;
    }

    public static IntIntMap wrap(IntIntMap map) {
        return map;
    }
}
