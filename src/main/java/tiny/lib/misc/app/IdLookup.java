/*
 * Maps between items and int ids in both directions.
 */
package tiny.lib.misc.app;

public interface IdLookup<E> {
    E findById(int id);

    int getId(E item);
}
