/*
 * Caches stored notification settings rows by id, holding the raw rows themselves rather than
 * wrapping them. Rows enter through loadSettings, the bulk loadAll, or createSettings, which saves
 * before caching so the key is the stored id. deleteAt drops the cache slot and then the row.
 */
package fennevio.apps.blacklist.cache;

import fennevio.apps.blacklist.db.raw.RawNotificationSettings;

import java.util.ArrayList;

import tiny.lib.sorm.Database;
import tiny.lib.sorm.DatabaseProvider;
import tiny.lib.sorm.KeyedCache;
import tiny.lib.sorm.PersistentQueries;

public class NotificationSettingsManager extends KeyedCache<RawNotificationSettings>
{
	@Override
	public RawNotificationSettings load(Database db, int id) {
		return loadSettings(db, id);
	}

	@Override
	public RawNotificationSettings create(Database db) {
		return createSettings(db);
	}
	
	/** load the NotificationSettings out of the DB into the cache and return it */
	public RawNotificationSettings loadSettings(final Database db, final int id)
	{
		RawNotificationSettings settings = cache.get(id);
		if (settings != null)
			return settings;

		settings = new RawNotificationSettings();
		// A null db falls back to DatabaseProvider's database; if the load fails, null is returned
		// and nothing is cached.
		if (settings.load(db == null ? DatabaseProvider.getDatabase() : db, id) == false)
			return null;

		put(settings._id, settings);
		return settings;
	}
	
	@Override
	protected void loadAll(Database db)
	{
		final ArrayList<RawNotificationSettings> settings_list = PersistentQueries.findAll(RawNotificationSettings.class, db, 0, -1, null, null, new String[0]);
		
		final int size = settings_list.size();
		for (int i = 0; i < size; i++)
		{
			final RawNotificationSettings settings = settings_list.get(i);
			// Rows already cached are skipped, which keeps the earlier objects in place.
			if (cache.indexOfKey(settings._id) < 0)
				put(settings._id, settings);
		}
	}

	public RawNotificationSettings createSettings(Database db) {
		final RawNotificationSettings settings = new RawNotificationSettings();
	    settings.save(db);
	    put(settings._id, settings);
	    return settings;
	}

	@Override
	public boolean deleteAt(Database db, int itemIndex)
	{
		// itemIndex is a position in the cache, not an id; the id is read from the stored row.
		RawNotificationSettings settings = cache.valueAt(itemIndex);
		if(settings == null)
			return false;
		
		cache.remove(settings._id);
		return settings.delete(db);
	}

}
