/*
 * Marker for closeable lists that view cursor rows; it adds no methods.
 */
package tiny.lib.sorm.cursor;

public interface CursorListView<E> extends CloseableList<E> {
}
