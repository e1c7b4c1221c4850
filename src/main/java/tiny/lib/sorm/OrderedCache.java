/*
 * Holds items both in a list sorted by priority and in a SparseArray by id, filled through putItem
 * when loadItems first runs. getItems hands out one read-only wrapper over that same list, so it
 * shows later changes. moveItem rewrites priorities to equal positions and stores only the items
 * that changed.
 */
package tiny.lib.sorm;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import tiny.lib.misc.utils.ItemList;
import tiny.lib.misc.utils.ReadOnlyListWrapper;

/**
 * Items kept in priority order and by id; they are loaded on the first call that needs them. A
 * null Database argument means DatabaseProvider's database.
 */
public abstract class OrderedCache<T extends Prioritized> {
	protected final List<T> items = new ArrayList<T>();
	protected final SparseArray<T> itemsById = new SparseArray<T>();
	private final ItemList<T> view = new ReadOnlyListWrapper<T>(items);
	private boolean itemsLoaded;

	/**
	 * Stores the item, with its priority.
	 */
	protected abstract boolean persist(Database db, T item);

	/**
	 * Puts every stored item not cached yet in place, through putItem.
	 */
	protected abstract void loadItems(Database db);

	/**
	 * Deletes the item at the given position, with its row.
	 */
	public abstract boolean deleteItemAt(Database db, int position);

	public void ensureItemsLoaded() {
		ensureItemsLoaded(null);
	}

	public synchronized void ensureItemsLoaded(Database db) {
		if (!itemsLoaded) {
			loadItems(db);
			itemsLoaded = true;
		}
	}

	/**
	 * A priority after every item's.
	 */
	public long nextPrio(Database db) {
		ensureItemsLoaded(db);
		// The last item has the highest priority, so priorities 0, 3, 5 give 6; an empty list
		// gives 0.
		return items.isEmpty() ? 0 : items.get(items.size() - 1).getPrio() + 1;
	}

	/**
	 * Indexes the item by id and places it after the items with lower or equal priority.
	 */
	protected T putItem(int id, T item) {
		itemsById.put(id, item);
		int pos = items.size();
		// Scans back past higher priorities only: with 0, 1, 1, 3, a new item of priority 1 lands
		// at index 3, after both 1s.
		while (pos > 0 && items.get(pos - 1).getPrio() > item.getPrio())
			pos--;
		items.add(pos, item);
		return item;
	}

	public ItemList<T> getItems() {
		return getItems(null);
	}

	/**
	 * The items in priority order, as a live view.
	 */
	public ItemList<T> getItems(Database db) {
		ensureItemsLoaded(db);
		return view;
	}

	public T getItem(int id) {
		ensureItemsLoaded();
		return itemsById.get(id);
	}

	public boolean deleteItem(T item) {
		int position = items.indexOf(item);
		return position >= 0 && deleteItemAt(DatabaseProvider.getDatabase(), position);
	}

	/**
	 * Moves the item to the position and stores the new priorities, which follow the positions.
	 */
	public void moveItem(T item, int to) {
		Database db = DatabaseProvider.getDatabase();
		ensureItemsLoaded(db);
		// An item that is not in the list is ignored.
		if (!items.remove(item))
			return;
		items.add(to, item);
		for (int i = 0; i < items.size(); i++) {
			T it = items.get(i);
			// Moving the last of priorities 0, 1, 2 to position 0 gives it 0 and the others 1 and
			// 2, so all three rows are written.
			if (it.getPrio() != i) {
				it.setPrio(i);
				persist(db, it);
			}
		}
	}
}
