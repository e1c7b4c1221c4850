/*
 * Predicate over loaded objects: accept returns true to keep an item.
 */
package tiny.lib.sorm;

/**
 * Decides whether a loaded object is kept.
 */
public interface Filter<T> {
	boolean accept(T item);
}
