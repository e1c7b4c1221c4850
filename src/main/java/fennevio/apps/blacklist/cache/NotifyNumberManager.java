/*
 * Caches stored notify numbers by id, wrapping each raw row in a NotifyNumber. New numbers are
 * saved before being cached under their id, and single numbers load lazily with a fallback
 * database. loadAll adds every row not yet cached. deleteAt removes the cache slot before deleting
 * the row and returns the delete's result.
 */
package fennevio.apps.blacklist.cache;

import fennevio.apps.blacklist.db.raw.RawNotifyNumber;

import java.util.ArrayList;

import tiny.lib.sorm.Database;
import tiny.lib.sorm.DatabaseProvider;
import tiny.lib.sorm.KeyedCache;
import tiny.lib.sorm.PersistentQueries;

public class NotifyNumberManager extends KeyedCache<NotifyNumber>
{
	@Override
	public NotifyNumber load(Database db, int id) {
		return loadNumber(db, id);
	}

	@Override
	public NotifyNumber create(Database db) {
		return createNumber(db);
	}

	public NotifyNumber createNumber(Database db)
	{
		final RawNotifyNumber _number = new RawNotifyNumber();
	    _number.save(db);
		
	    final NotifyNumber number = new NotifyNumber(_number);
	    put(_number._id, number);
		return number;
	}
	
	/** load a NotifyNumber out of the DB into the cache and return it */
	public NotifyNumber loadNumber(final Database db, final int id)
	{
		NotifyNumber number = cache.get(id);
		if (number != null)
			return number;

		final RawNotifyNumber _number = new RawNotifyNumber();
		// When db is null the DatabaseProvider database is used; a failed load yields null and
		// adds no cache entry.
		if (_number.load(db == null ? DatabaseProvider.getDatabase() : db, id) == false)
			return null;

		number = new NotifyNumber(_number);
		put(_number._id, number);
		return number;
	}

	@Override
	public boolean deleteAt(Database db, int itemIndex)
	{
		NotifyNumber number = cache.valueAt(itemIndex);
		if(number == null)
			return false;
		
		cache.remove(number.notifyNumber._id);
		return number.notifyNumber.delete(db);
	}

	@Override
	protected void loadAll(Database db)
	{
		final ArrayList<RawNotifyNumber> numbers = PersistentQueries.findAll(RawNotifyNumber.class, db, 0, -1, null, null, new String[0]);
		
		final int size = numbers.size();
		for (int i = 0; i < size; i++)
		{
			final RawNotifyNumber number = numbers.get(i);
			// Existing cache entries win over freshly read rows.
			if (cache.indexOfKey(number._id) < 0)
				put(number._id, new NotifyNumber(number));
		}
	}
}
