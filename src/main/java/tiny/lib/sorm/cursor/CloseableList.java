/*
 * An indexed list whose underlying resources are released by close.
 */
package tiny.lib.sorm.cursor;

import tiny.lib.misc.utils.collections.IndexedList;

public interface CloseableList<E> extends IndexedList<E> {
	public void close();
}
