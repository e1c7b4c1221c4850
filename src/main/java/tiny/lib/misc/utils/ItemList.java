package tiny.lib.misc.utils;

/**
 * A read-only list of items, as the caches hand them out.
 */
public interface ItemList<E> extends ReadOnlyList<E> {
}
