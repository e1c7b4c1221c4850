package tiny.lib.misc.utils;

/**
 * A read-only list of items to go through.
 */
public interface Enumerable<E> extends ItemList<E> {
}
