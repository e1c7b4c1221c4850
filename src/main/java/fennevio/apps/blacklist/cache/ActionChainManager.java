/*
 * Keeps every stored action chain in a keyed cache by id and tracks the public ones in a separate
 * list, which only the overridden put fills. Chains come in one at a time through loadChain or all
 * at once through loadAll. createChain and createPublicChain make new ones: they save the raw row
 * first and then cache it under its id. deleteAt removes a chain's items, its public-list entry,
 * its row and its cache slot.
 */
package fennevio.apps.blacklist.cache;

import fennevio.apps.blacklist.db.raw.RawActionChain;

import java.util.ArrayList;

import tiny.lib.misc.utils.Enumerable;
import tiny.lib.misc.utils.ReadOnlyListWrapper;
import tiny.lib.sorm.Database;
import tiny.lib.sorm.DatabaseProvider;
import tiny.lib.sorm.KeyedCache;
import tiny.lib.sorm.PersistentQueries;

public class ActionChainManager extends KeyedCache<ActionChain>
{
	private ArrayList<ActionChain> publicChains = new ArrayList<ActionChain>();
	
	@Override
	protected ActionChain put(int key, ActionChain value)
	{
		value = super.put(key, value);
		// A null result from super.put is not added, and only chains flagged isPublic join
		// publicChains.
		if(value != null && value.chain.isPublic)
			publicChains.add(value);
		
		return value;
	}
	
	@Override
	public ActionChain load(Database db, int key) {
		return loadChain(db, key);
	}

	@Override
	public ActionChain create(Database db) {
		return createChain(db);
	}

	public ActionChain loadChain(Database db, int chainId)
	{
		ActionChain chain = cache.get(chainId);
		if (chain != null)
			return chain;
		
		final RawActionChain _chain = new RawActionChain();
		// A null db falls back to DatabaseProvider's database; a failed load returns null and
		// caches nothing.
		if (_chain.load(db == null ? DatabaseProvider.getDatabase() : db, chainId) == false)
			return null;
		
		chain = new ActionChain(_chain);
		put(_chain._id, chain);

		return chain;
	}

	public Enumerable<ActionChain> getPublicChains()
	{
		return getPublicChains(null);
	}
	
	public Enumerable<ActionChain> getPublicChains(Database db) {
		// ensureLoaded runs first so publicChains holds every public chain before it is wrapped
		// read-only.
		ensureLoaded(db);

		return new ReadOnlyListWrapper<ActionChain>(publicChains);
	}

	@Override
	protected void loadAll(Database db)
	{
		final ArrayList<RawActionChain> tmpList = PersistentQueries.findAll(RawActionChain.class, db, 0, -1, null, null, new String[0]);
		final int size = tmpList.size();
		for (int i = 0; i < size; i++)
		{
			final RawActionChain chain = tmpList.get(i);
			if (cache.indexOfKey(chain._id) < 0)
				put(chain._id, new ActionChain(chain));
		}
	}

	public ActionChain createChain(Database db)
	{
		final RawActionChain chain = new RawActionChain();
		chain.save(db);
		
		final ActionChain _chain = new ActionChain(chain);
		put(chain._id, _chain);
		return _chain;
	}

	public ActionChain createPublicChain()
	{
		return createPublicChain(DatabaseProvider.getDatabase());
	}

	public ActionChain createPublicChain(Database db)
	{
		final RawActionChain chain = new RawActionChain();
		chain.isPublic = true;
		chain.save(db);
		
		final ActionChain _chain = new ActionChain(chain);
		put(chain._id, _chain);
		return _chain;
	}

	@Override
	public boolean deleteAt(Database db, int itemIndex)
	{
		ActionChain chain = cache.valueAt(itemIndex);
		if(chain == null)
			return false;
		
		chain.deleteItems(db);
		
		// publicChains is updated here by hand because cache.remove below bypasses the put
		// override.
		if(chain.chain.isPublic)
			publicChains.remove(chain);
		
		chain.chain.delete(db);
		cache.remove(chain.chain._id);

		return true;
	}
}
