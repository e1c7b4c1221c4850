/*
 * Presents the rows of a cursor, opened once from an ObjectCursor, as a read-only list, building
 * each element with source.newInstance. get moves the shared cursor to the requested position and
 * then calls fetchItem, which subclasses override to add caching. size, get, close and the
 * iterator's next all synchronize on lock. After close the list reports size 0 and get returns
 * null.
 */
package tiny.lib.sorm.cursor;

import android.database.Cursor;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import tiny.lib.misc.utils.collections.BaseList;

public class CursorList<E> extends BaseList<E> implements CloseableList<E> {

	/**
	 * Guards the cursor across get, size, close and the iterator's next, so a close cannot slip in
	 * between positioning the cursor and reading its row.
	 */
	final Object lock = new Object();

	ObjectCursor<E> source;
	Cursor cursor;

	public CursorList(ObjectCursor<E> source) {
		this.source = source;
		this.cursor = openCursor();
	}

	public ObjectCursor<E> getSource() {
		return source;
	}

	protected Cursor openCursor() {
		synchronized (lock) {
			return source.newCursor();
		}
	}

	@Override
	public void close() {
		synchronized (lock) {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}

	/**
	 * Precondition: the cursor already sits on location, because get moves it there under lock
	 * before calling this.
	 */
	protected E fetchItem(int location) {
		return source.newInstance(cursor);
	}

	/**
	 * Override this to change iterator implementation.
	 */
	public Iterator<E> iterator() {
		// Iterates over the same cursor object that get positions, not a fresh one.
		return new CursorIterator<E>(cursor) {
			@Override
			public E next() {
				// Moves and reads the shared cursor under the same lock as get and close.
				synchronized (lock) {
					return super.next();
				}
			}

			@Override
			protected E readItem(Cursor cursor) {
				return source.newInstance(CursorList.this.cursor);
			}
		};
	}

	@Override
	public int lastIndexOf(Object object) {
		return 0;
	}

	@Override
	public ListIterator<E> listIterator() {
		return null;
	}

	@Override
	public ListIterator<E> listIterator(int location) {
		return null;
	}

	@Override
	public E remove(int location) {
		return null;
	}

	@Override
	public E set(int location, E object) {
		return null;
	}

	public int size() {
		synchronized (lock) {
			// A null or closed cursor counts as empty, so size is 0 after close.
			return (cursor == null || cursor.isClosed()) ? 0 : cursor.getCount();
		}
	}

	@Override
	public List<E> subList(int start, int end) {
		return null;
	}

	@Override
	public void add(int i, E e) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(int i, Collection<? extends E> eCollection) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final E get(int location) {
		E item = null;
		synchronized (lock) {
			// moveToPosition fails for positions outside 0 to count - 1, so an out-of-range index
			// yields null rather than an exception.
			if (cursor != null && !cursor.isClosed() && cursor.moveToPosition(location)) {
				item = fetchItem(location);
			}
		}
		return item;
	}

	@Override
	public int indexOf(Object object) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String toString() {
		return String.format("%s[%x]:(size = %s, cursor: %s)", getClass().getName(), 0, size(), cursor);
	}
}
