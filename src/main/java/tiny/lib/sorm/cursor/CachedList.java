/*
 * Combines lookup by id with a closeable, indexed list of cursor rows.
 */
package tiny.lib.sorm.cursor;

import tiny.lib.misc.app.IdLookup;

public interface CachedList<E> extends IdLookup<E>, CloseableList<E> {

}
