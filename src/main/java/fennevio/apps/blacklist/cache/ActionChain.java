/*
 * Caches the ordered items of one stored action chain and runs them. execute hands each item to
 * the Action registered for its actionType, and collect gathers icon ids the same way. test
 * records which items match a Reason, then passes each item to its action's runChain or to a
 * caller's Visitor. ensureItemsLoaded fills the shared items list and itemsById index lazily,
 * sorted by prio. addItem, deleteItems and deleteItemAt keep both in step with the database rows.
 */
package fennevio.apps.blacklist.cache;

import fennevio.apps.blacklist.actions.AbstractConditionalAction;
import fennevio.apps.blacklist.actions.Action;
import fennevio.apps.blacklist.actions.ActionRegistry;
import fennevio.apps.blacklist.actions.ActionType;
import fennevio.apps.blacklist.actions.Reason;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.RawActionChain;
import fennevio.apps.blacklist.db.raw.RawActionChainItem;

import java.util.ArrayList;
import java.util.List;

import tiny.lib.log.AppLog;
import tiny.lib.sorm.Database;
import tiny.lib.sorm.OrderedCache;
import tiny.lib.sorm.PersistentQueries;

public class ActionChain extends OrderedCache<RawActionChainItem>
{
	/**
	 * Callback that test uses in place of each action's own runChain; each result is OR-ed into
	 * test's return value.
	 */
	public static interface Visitor
	{
		public boolean visit(ActionChain chain, Action action, RawActionChainItem item, Reason reason);
	}
	
	public final RawActionChain chain;

	public ActionChain(final RawActionChain chain)
	{
		this.chain = chain;
	}
	
	@Override
	protected boolean persist(Database db, RawActionChainItem item)
	{
		return saveItem(db, item);
	}
	
	/**
	 * Performs the actions of this chain.
	 * 
	 * @return true if any of the actions returned true
	 */
	public boolean execute(Reason reason)
	{
		AppLog.debug("%s.execute(%s)", this, reason);
		
		ensureItemsLoaded();
		
		boolean anyReturnedTrue = false;
		for (final RawActionChainItem item : items)
		{
			final Action actual = ActionRegistry.getAction(item.actionType);
			
			// The call comes before || so every action still runs after an earlier one has
			// returned true.
			anyReturnedTrue = actual.execute(reason, item) || anyReturnedTrue;
		}
		
		return anyReturnedTrue;
	}
	
	public void collect(final ArrayList<Integer> icons)
	{
		ensureItemsLoaded();
		
		for (final RawActionChainItem item : items)
		{
			final Action actual = ActionRegistry.getAction(item.actionType);
			
			actual.addIconIds(item, icons);
		}
	}
	
	/**
	 * Appends an item to results when its action is not an AbstractConditionalAction, or when the
	 * action's conditions match. The runChain call or the visitor still runs for items that do not
	 * match. With a null visitor, runChain receives null as its visitor.
	 */
	public boolean test(Reason reason, final List<RawActionChainItem> results, final Visitor visitor)
	{
		AppLog.debug("%s.test(%s)", this, reason);
		
		boolean anyReturnedTrue = false;
		ensureItemsLoaded();
		
		for(RawActionChainItem item : items)
		{
			final Action actual = ActionRegistry.getAction(item.actionType);
			
			// check conditions
			if(actual instanceof AbstractConditionalAction)
			{
				if(((AbstractConditionalAction) actual).matches(reason, item))
					results.add(item);
			}
			else
			{
				results.add(item);
			}
			
			// and now either run the action's own chain handling or the given visitor
			if(visitor == null)
				anyReturnedTrue = actual.runChain(reason, item, results, visitor) || anyReturnedTrue;
			else
				anyReturnedTrue = visitor.visit(this, actual, item, reason) || anyReturnedTrue;
		}
		
		return anyReturnedTrue;
	}
	
	public boolean isInUse()
	{
		// A chain that is not public returns false without querying the database.
		if(! chain.isPublic)
			return false;
		
		return BlacklistDb.getInstance().hasChainItem(ActionType.Chain, 1, chain._id);
	}
	
	@Override
	public String toString()
	{
		return "ActionChain(" + chain._id + ", " + chain.isPublic + ", " + chain.name + ")";
	}

	public RawActionChainItem addItem(Database db, RawActionChainItem item)
	{
		item.chainId = chain._id;
		// The priority from nextPrio sets the item's place, since loadItems sorts items by prio.
		item.setPrio(nextPrio(db));
		item.save(db);
		// The item is indexed under its _id as read after save.
		putItem(item._id, item);
		
		return item;
	}
	
	public void deleteItems(Database db)
	{
		PersistentQueries.delete(RawActionChainItem.class, db, "chainId=?", Integer.toString(chain._id));
		// Both in-memory collections are cleared so the cache agrees with the deleted rows.
		items.clear();
		itemsById.clear();
	}

	@Override
	public boolean deleteItemAt(Database db, int position)
	{
		// The item leaves both the list and the id index
		// before its row is deleted.
		RawActionChainItem item = items.get(position);
		if(item == null)
			return false;
		
		items.remove(position);
		itemsById.remove(item._id);
		
		item.delete(db);
		return true;
	}
	
	protected boolean saveItem(Database db, RawActionChainItem item)
	{
		item.save(db);
		return true;
	}

	@Override
	protected void loadItems(Database db)
	{
		final ArrayList<RawActionChainItem> list = PersistentQueries.findAll(RawActionChainItem.class, db, 0, -1, "prio", "chainId=?", new String[] { Integer.toString(chain._id) });
		final int size = list.size();
		for (int i = 0; i < size; i++)
		{
			final RawActionChainItem item = list.get(i);
			// Items already indexed are skipped, so objects handed out earlier stay the cached
			// ones.
			if (itemsById.indexOfKey(item._id) < 0)
				putItem(item._id, item);
		}
	}
}
