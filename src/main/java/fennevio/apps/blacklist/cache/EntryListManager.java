/*
 * Caches every stored entry list by id, loading one list at a time, all lists, or a chosen set of
 * ids in one query. Deleting a list also clears its entries and unlinks it from each profile that
 * holds it. It then drops the link rows and deletes the list's action chain when one is set,
 * before removing the cache slot and the row. findEntry and getListName read through this cache.
 */
package fennevio.apps.blacklist.cache;

import android.util.SparseArray;

import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.RawEntry;
import fennevio.apps.blacklist.db.raw.RawEntryList;
import fennevio.apps.blacklist.db.raw.RawProfileListItem;

import java.util.ArrayList;

import tiny.lib.sorm.Database;
import tiny.lib.sorm.DatabaseProvider;
import tiny.lib.sorm.KeyedCache;
import tiny.lib.sorm.PersistentQueries;

public class EntryListManager extends KeyedCache<EntryList>
{
	@Override
	public EntryList load(Database db, int listId) {
		return loadList(db, listId);
	}

	@Override
	public EntryList create(Database db) {
		return createList(db);
	}
	
	/** load a List out of the DB into the cache and return it */
	public EntryList loadList(Database db, int listId)
	{
		EntryList list = cache.get(listId);
		if (list != null)
			return list;

		final RawEntryList _list = new RawEntryList();
		// A null db falls back to DatabaseProvider's database; a failed load returns null and
		// caches nothing.
		if (_list.load(db == null ? DatabaseProvider.getDatabase() : db, listId) == false)
			return null;

		list = new EntryList(_list);
		put(_list._id, list);

		return list;
	}

	@Override
	protected void loadAll(Database db)
	{
		final ArrayList<RawEntryList> tmpList = PersistentQueries.findAll(RawEntryList.class, db, 0, -1, null, null, new String[0]);
		final int size = tmpList.size();
		for (int i = 0; i < size; i++)
		{
			final RawEntryList entry = tmpList.get(i);
			if (cache.indexOfKey(entry._id) < 0)
				put(entry._id, new EntryList(entry));
		}
	}

	public EntryList createList(final Database db)
	{
		final RawEntryList _list = new RawEntryList();
		_list.save(db);

		final EntryList list = new EntryList(_list);
		put(_list._id, list);

		return list;
	}

	@Override
	public boolean deleteAt(Database db, int itemIndex)
	{
		final EntryList list = cache.valueAt(itemIndex);
		if(list == null)
			return false;
		
		list.deleteEntries(db);
		
		// getProfiles reads the RawProfileListItem rows, so this loop must run before those rows
		// are deleted below.
		for(ProfileListManager pl: list.getProfiles(db))
			pl.removeByListId(list.list._id);
		
		PersistentQueries.delete(RawProfileListItem.class, db, "listId=?", Integer.toString(list.list._id));

		// Ids of 0 or less are treated as having no chain attached.
		if (list.list.actionChainId > 0)
			BlacklistDb.getInstance().actionChains.delete(db, list.list.actionChainId);

		cache.remove(list.list._id);
		return list.list.delete(db);
	}
	
	public Entry findEntry(final int entryId)
	{
		final RawEntry entry = new RawEntry();
		// The entry row is loaded only to learn its listId. The Entry returned is the one cached
		// in that list, not this raw object.
		if(! entry.load(entryId))
			return null;
		
		EntryList list = get(entry.listId);
		if(list == null)
			return null;
		
		return list.get(entryId);
	}

	/** the name of the list, or null when there is no such list */
	public String getListName(final int listId)
	{
		final EntryList list = get(listId);
		return list == null ? null : list.list.name;
	}
	
	/**
	 * Returns the lists with the given ids, loading the ones not cached yet.
	 * Ids of already cached lists are set to 0 in listIds.
	 */
	SparseArray<EntryList> loadLists(Database db, int[] listIds)
	{
		final SparseArray<EntryList> result = new SparseArray<EntryList>(listIds.length);

		int size = listIds.length;
		int loaded = 0;

		for (int i = 0; i < size; i++)
		{
			EntryList list = cache.get(listIds[i]);
			if (list != null)
			{
				loaded++;
				result.put(list.list._id, list);
				// Zeroing the cached ids leaves only the uncached ids in the IN clause built
				// below.
				listIds[i] = 0;
			}
		}

		if(loaded != size)
		{
			final Database _db = db == null ? DatabaseProvider.getDatabase() : db;
			final StringBuilder sb = new StringBuilder("_id IN (");
			for(int id: listIds)
				sb.append(id).append(",");
			// The trailing 0 closes the list after the last comma. For listIds {3, 5} with 3
			// cached, the clause is "_id IN (0,5,0)".
			sb.append("0)");
			
			final ArrayList<RawEntryList> tmpList = PersistentQueries.findAll(RawEntryList.class, _db, 0, -1, null, sb.toString(), new String[0]);

			size = tmpList.size();
			for (int i = 0; i < size; i++)
			{
				final RawEntryList entry = tmpList.get(i);
				EntryList _entry;
				final int pos = cache.indexOfKey(entry._id);
				// A row whose id is already cached reuses the cached EntryList instead of
				// replacing it.
				if (pos < 0)
					_entry = put(entry._id, new EntryList(entry));
				else
					_entry = cache.valueAt(pos);

				result.put(_entry.list._id, _entry);
			}
		}

		return result;
	}
}
