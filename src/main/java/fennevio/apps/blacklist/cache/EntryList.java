package fennevio.apps.blacklist.cache;

import android.database.Cursor;
import android.util.SparseArray;

import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.RawEntry;
import fennevio.apps.blacklist.db.raw.RawEntryList;
import fennevio.apps.blacklist.db.raw.RawProfileListItem;

import java.util.ArrayList;

import tiny.lib.misc.utils.Enumerable;
import tiny.lib.misc.utils.ReadOnlyListWrapper;
import tiny.lib.sorm.Database;
import tiny.lib.sorm.DatabaseProvider;
import tiny.lib.sorm.KeyedCache;
import tiny.lib.sorm.PersistentQueries;

/**
 * Acts like a cached 'RawEntryList', holding its entries.
 */
public class EntryList extends KeyedCache<Entry>
{
	public final RawEntryList list;

	public EntryList(final RawEntryList list)
	{
		this.list = list;
	}

	@Override
	public Entry load(Database db, int entryId) {
		return loadEntry(db, entryId);
	}

	@Override
	public Entry create(Database db) {
		return createEntry(db);
	}

	/** load an Entry out of the DB into the cache and return it */
	public Entry loadEntry(Database db, int entryId)
	{
		// A cached entry returns without a database read. A null db uses the readable database.
		Entry entry = cache.get(entryId);
		if (entry != null)
			return entry;

		final RawEntry _entry = new RawEntry();
		if (_entry.load(db == null ? DatabaseProvider.getDatabase() : db, entryId) == false)
			return null;

		entry = new Entry(_entry);
		put(_entry._id, entry);

		return entry;
	}

	@Override
	protected void loadAll(Database db)
	{
		// Only rows of this list are loaded. Ids already cached keep their cached Entry.
		final ArrayList<RawEntry> tmpList = PersistentQueries.findAll(RawEntry.class, db, 0, -1, null, "listId=?", new String[] { Integer.toString(list._id) });
		final int size = tmpList.size();
		for (int i = 0; i < size; i++)
		{
			final RawEntry entry = tmpList.get(i);
			if (cache.indexOfKey(entry._id) < 0)
				put(entry._id, new Entry(entry));
		}
	}

	public Entry createEntry(final Database db)
	{
		final RawEntry _entry = new RawEntry();
		_entry.listId = list._id;
		_entry.save(db);

		final Entry entry = new Entry(_entry);
		put(_entry._id, entry);

		return entry;
	}

	@Override
	public boolean deleteAt(Database db, int itemIndex)
	{
		// itemIndex is a position in the cache, not an entry id. The entry leaves the cache before
		// its row is deleted, and the row delete's result is returned.
		final Entry entry = cache.valueAt(itemIndex);
		if(entry == null)
			return false;
		
		cache.remove(entry.entry._id);
		return entry.entry.delete(db);
	}

	public void deleteEntries(Database db)
	{
		PersistentQueries.delete(RawEntry.class, db, "listId=?", Integer.toString(list._id));

		cache.clear();
	}

	/**
	 * Get all ProfileListManagers this is a member of.
	 * 
	 * @param db the Database
	 * @return An Enumerable containing all ProfileListManagers the given List is part of.
	 */
	public Enumerable<ProfileListManager> getProfiles(final Database db)
	{
		final ProfileCache profiles = BlacklistDb.getInstance().profiles;

		// make sure all entries from the table are loaded into the cache
		profiles.ensureLoaded(db);

		// now load the Profile Table, Ids should be cached
		final Cursor cur = db.query(PersistentQueries.tableName(RawProfileListItem.class),
				new String[] { "profileId" },
				"listId=?", new String[] { Integer.toString(list._id) }, null);

		// prepare the SparseArray to receive the result
		final SparseArray<ProfileListManager> result = new SparseArray<ProfileListManager>(cur.getCount());

		// iterate thru the ids to find the cached profiles
		final int profileId_idx = cur.getColumnIndex("profileId");
		while (cur.moveToNext())
		{
			final int profileId = cur.getInt(profileId_idx);
			// A profile linked to this list more than once is looked up only once.
			if (result.indexOfKey(profileId) < 0)
				result.put(profileId, profiles.loadProfile(db, profileId));
		}
		cur.close();

		return new ReadOnlyListWrapper<ProfileListManager>(result);
	}

	public Enumerable<ProfileListManager> getProfiles()
	{
		return getProfiles(DatabaseProvider.getDatabase());
	}

	@Override
	public String toString()
	{
		// Without a list or a name, the default object text is returned.
		if (list != null && list.name != null)
			return list.name;
		return super.toString();
	}
}
