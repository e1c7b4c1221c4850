/*
 * Moves the cursor to each position in turn and lets readItem build the element; iteration stops
 * at count or when the cursor is closed.
 */
package tiny.lib.sorm.cursor;

import android.database.Cursor;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the rows of a cursor, from the first up to count (or the cursor's count).
 */
public abstract class CursorIterator<E> implements Iterator<E> {
	private final Cursor cursor;
	private final int count;
	private int position = 0;

	public CursorIterator(Cursor cursor) {
		this(cursor, cursor == null ? 0 : cursor.getCount());
	}

	public CursorIterator(Cursor cursor, int count) {
		this.cursor = cursor;
		this.count = count;
	}

	protected abstract E readItem(Cursor cursor);

	@Override
	public boolean hasNext() {
		return cursor != null && !cursor.isClosed() && position < count;
	}

	@Override
	public E next() {
		// If moveToPosition fails, for example past the cursor's real end, next also throws
		// NoSuchElementException.
		if (!hasNext() || !cursor.moveToPosition(position))
			throw new NoSuchElementException();
		position++;
		return readItem(cursor);
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
