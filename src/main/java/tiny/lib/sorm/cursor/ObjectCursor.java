/*
 * newCursor supplies the rows, and newInstance turns the current row into one object.
 */
package tiny.lib.sorm.cursor;

import android.database.Cursor;

/**
 * Source of a cursor and of the objects built from its rows.
 */
public interface ObjectCursor<E> {
	public Cursor newCursor();

	/**
	 * Builds an object from the row the cursor is on.
	 */
	public E newInstance(Cursor cursor);
}
