/*
 * getIndexColumn names the cursor column that holds each row's id.
 */
package tiny.lib.sorm.cursor;

/**
 * Object cursor whose rows carry an id in the given column.
 */
public interface IndexedObjectCursor<E> extends ObjectCursor<E> {
	public String getIndexColumn();
}
