package tiny.lib.sorm;

/**
 * Decides whether a loaded object is kept.
 */
public interface Filter2<T> {
	boolean accept(T item);
}
