/*
 * Wraps a query cursor in a list that builds one model object per row on access, through an
 * ObjectCursor that instantiates the class and fills its fields.
 */
package tiny.lib.sorm;

import android.database.Cursor;

import tiny.lib.sorm.cursor.CursorList;
import tiny.lib.sorm.cursor.ObjectCursor;
import tiny.lib.sorm.cursor.ObjectFactory;

/**
 * Read-only list of model objects read from the rows of a query's cursor, which it owns.
 */
public class CursorCollection<T extends PersistentDbObject> extends CursorList<T> {
	private final Cursor source;

	public CursorCollection(final Class<T> clazz, final Cursor cursor) {
		super(new ObjectCursor<T>() {
			// Both are built once, from the class and this cursor's columns, and reused for every
			// row read.
			private final ObjectFactory.Instantiator factory = ObjectFactory.instantiator(clazz);
			private final PersistentDbObject.ColumnIndex columnIndex = PersistentDbObject.columnIndex(clazz, cursor);

			@Override
			public Cursor newCursor() {
				return cursor;
			}

			@Override
			@SuppressWarnings("unchecked")
			public T newInstance(Cursor c) {
				T item = (T) factory.create();
				item.readFrom(c, columnIndex);
				return item;
			}
		});
		source = cursor;
	}

	/**
	 * Runs the query again, so the list shows the rows as they are now.
	 */
	@SuppressWarnings("deprecation")
	public void reopen() {
		// Skipped once the cursor is closed.
		if (!source.isClosed())
			source.requery();
	}
}
