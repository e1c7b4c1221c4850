/*
 * Keeps items in a SparseArray keyed by int. Items arrive one by one through load, or all at once
 * through loadAll the first time ensureLoaded runs, and subclasses use put to cache them. getAll
 * returns one shared view that reads the cache directly unless it is frozen.
 */
package tiny.lib.sorm;

import android.util.SparseArray;

import java.util.AbstractList;
import java.util.ArrayList;

import tiny.lib.misc.utils.LazyList;

/**
 * Items cached by key; all of them are loaded on the first call that needs them. A null
 * Database argument means DatabaseProvider's database.
 */
public abstract class KeyedCache<T> {
	protected final SparseArray<T> cache = new SparseArray<T>();
	private final AllItems all = new AllItems();
	/**
	 * Set only after loadAll returns, so an exception there leaves loading to be tried again on
	 * the next call.
	 */
	private boolean loaded;

	/**
	 * Returns the cached item, or reads it and caches it; null when there is none.
	 */
	public abstract T load(Database db, int key);

	/**
	 * Creates, saves and caches a new item.
	 */
	public abstract T create(Database db);

	/**
	 * Puts every stored item not cached yet into the cache.
	 */
	protected abstract void loadAll(Database db);

	/**
	 * Deletes the item at the given cache position, with its rows.
	 */
	public abstract boolean deleteAt(Database db, int index);

	protected T put(int key, T value) {
		cache.put(key, value);
		return value;
	}

	public synchronized void ensureLoaded(Database db) {
		if (!loaded) {
			loadAll(db);
			loaded = true;
		}
	}

	public T get(int key) {
		return load(null, key);
	}

	public T create() {
		return create(null);
	}

	/**
	 * All items in key order, as a live view of the cache.
	 */
	public LazyList<T> getAll() {
		ensureLoaded(null);
		return all;
	}

	public boolean delete(T item) {
		int index = cache.indexOfValue(item);
		return index >= 0 && deleteAt(DatabaseProvider.getDatabase(), index);
	}

	public boolean delete(Database db, int key) {
		if (load(db, key) == null)
			return false;
		// load caches the item, so indexOfKey finds its position.
		return deleteAt(db == null ? DatabaseProvider.getDatabase() : db, cache.indexOfKey(key));
	}

	/**
	 * While updates are suspended the view keeps the items it had.
	 */
	private class AllItems extends AbstractList<T> implements LazyList<T> {
		private ArrayList<T> frozen;

		@Override
		public T get(int location) {
			// SparseArray keeps its keys sorted, so position 0 holds the lowest key.
			return frozen != null ? frozen.get(location) : cache.valueAt(location);
		}

		@Override
		public int size() {
			return frozen != null ? frozen.size() : cache.size();
		}

		@Override
		public void suspendUpdates() {
			// Copies the live items at this moment; later cache changes stay hidden until
			// resumeUpdates.
			frozen = new ArrayList<T>(this);
		}

		@Override
		public void resumeUpdates() {
			frozen = null;
		}
	}
}
