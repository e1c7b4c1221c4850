/*
 * Wraps a cursor-backed list with a cache so each row's object is built from the cursor only once.
 * When the source is an IndexedObjectCursor, objects are keyed by the value of its index column,
 * and a second map links each row position to that id. Otherwise objects are keyed by row
 * position. fetchItem is called by get after the cursor has been moved to the row; it checks the
 * cache and, on a miss, builds the item and stores it.
 */
package tiny.lib.sorm.cursor;

import android.database.Cursor;

import java.util.Iterator;

import tiny.lib.misc.utils.IntIntMap;
import tiny.lib.misc.utils.IntObjectMap;
import tiny.lib.misc.utils.collections.CollectionUtils;

class CachingCursorList<E> extends CursorList<E> implements CursorListView<E> {
	private final IntObjectMap<E> objectCache = CollectionUtils.wrap(new IntObjectMap<E>());
	private final boolean keyedByIndex;
	private final String indexColumn;
	private final IntIntMap indexCache;

	public CachingCursorList(ObjectCursor<E> source) {
		super(source);

		keyedByIndex = (source instanceof IndexedObjectCursor);

		if (keyedByIndex) {
			indexColumn = ((IndexedObjectCursor) source).getIndexColumn();
			indexCache = CollectionUtils.wrap(new IntIntMap());
		} else {
			indexColumn = null;
			indexCache = null;
		}
	}

	@Override
	public Iterator<E> iterator() {
		// Walks a separate cursor opened from the source, so iterating neither moves the shared
		// cursor used by get nor fills the caches.
		if (keyedByIndex) {
			return new CursorIterator<E>(source.newCursor(), size()) {
				@Override
				protected E readItem(Cursor cursor) {
					return CachingCursorList.this.source.newInstance(cursor);
				}
			};
		}
		return super.iterator();
	}

	protected IntObjectMap<E> getObjectCache() {
		return objectCache;
	}

	protected IntIntMap getIndexCache() {
		return indexCache;
	}

	protected boolean isKeyedByIndex() {
		return keyedByIndex;
	}

	/**
	 * Positions are not ids, so lookup by id only works in keyed mode; position mode always
	 * reports a miss.
	 */
	protected E peekCache(int id) {
		return isKeyedByIndex() ? getObjectCache().get(id) : null;
	}

	protected E readCache(int location) {
		E result;
		if (keyedByIndex) {
			// An id of 0 stands for a position that is not cached, so a row whose index column
			// holds 0 is never found here and is rebuilt on each get.
			int cacheId = getIndexCache().get(location, 0);
			result = cacheId == 0 ? null : getObjectCache().get(cacheId);
		} else {
			result = getObjectCache().get(location);
		}
		return result;
	}

	protected E cacheItem(int location, E item) {
		if (keyedByIndex) {
			// Reads the id from the current row, so this relies on get having already moved the
			// cursor to location.
			int id = cursor.getInt(cursor.getColumnIndexOrThrow(indexColumn));
			getIndexCache().put(location, id);
			getObjectCache().put(id, item);
		} else {
			getObjectCache().put(location, item);
		}
		return item;
	}

	@Override
	protected E fetchItem(int location) {
		E result = readCache(location);
		if (result == null) {
			result = cacheItem(location, super.fetchItem(location));
		}
		return result;
	}
}
