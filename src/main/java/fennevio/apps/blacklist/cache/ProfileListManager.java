package fennevio.apps.blacklist.cache;

import android.util.SparseArray;

import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.RawProfile;
import fennevio.apps.blacklist.db.raw.RawProfileListItem;

import java.util.ArrayList;

import tiny.lib.log.AppLog;
import tiny.lib.sorm.Database;
import tiny.lib.sorm.OrderedCache;
import tiny.lib.sorm.PersistentQueries;

/**
 * Per-profile cache of list entries in prio order; itemsById is keyed by the RawProfileListItem id.
 */
public class ProfileListManager extends OrderedCache<ProfileListEntry> {
    public final RawProfile profile;

    ProfileListManager(RawProfile profile) {
        this.profile = profile;
    }

    @Override
    protected boolean persist(Database database, ProfileListEntry entry) {
        entry.item.save(database);
        return true;
    }

    @Override
    public boolean deleteItemAt(Database database, int position) {
        ProfileListEntry entry = items.get(position);
        if (entry == null)
            return false;

        items.remove(position);
        itemsById.remove(entry.item._id);
        // Check if this is single owner of action chain, and then if it action chain non-public one, delete it
        if (entry.getActionChainId() == entry.item.actionChainId) {
            ActionChain ac = BlacklistDb.getInstance().actionChains.get(entry.getActionChainId());
            if (ac != null && !ac.chain.isPublic){
                BlacklistDb.getInstance().actionChains.delete(ac);
            }
        }

        entry.item.delete(database);
        return true;
    }

    /**
     * Prio and action source are set before the single save so the row is written once with both;
     * the id used as cache key exists only after that save.
     */
    public ProfileListEntry createEntry(Database database, EntryList list) {
        RawProfileListItem item = new RawProfileListItem();
        item.listId = list.list._id;
        item.profileId = profile._id;

        ProfileListEntry listEntry = new ProfileListEntry(item, this, list);
        listEntry.setPrio(nextPrio(database));

        // The list's chain is taken only when it exists and has actions; otherwise the entry
        // follows the profile's chain.
        listEntry.setActionsFrom(listEntry.resolveActionSource(database));
        listEntry.item.save(database);  // Save order and action source
        putItem(listEntry.item._id, listEntry);
        return listEntry;
    }

    public void deleteEntries(Database database) {
        // Delete all owned action chains
        ActionChainManager acm = BlacklistDb.getInstance().actionChains;
        for (ProfileListEntry e : getItems(database)) {
            // Only positive ids are chains; 0 or less means the entry has no chain of its own.
            if (e.item.actionChainId > 0) {
                acm.delete(database, e.item.actionChainId);
            }
        }

        PersistentQueries.delete(RawProfileListItem.class, database, "profileId=?", Integer.toString(profile._id));
        // Both indexes are cleared together so items and itemsById stay in step.
        items.clear();
        itemsById.clear();
    }

    @Override
    protected void loadItems(Database database) {
        // Only this profile's rows are fetched, sorted by prio.
        ArrayList<RawProfileListItem> rawItems = PersistentQueries.findAll(RawProfileListItem.class, database, 0, -1,
                "prio", "profileId=?", new String[]{Integer.toString(profile._id)});
        int itemsCnt = rawItems.size();

        // All list ids are collected first so the lists load in one call; duplicate ids are passed
        // as they are.
        int[] neededLists = new int[itemsCnt];
        for (int i = 0; i < itemsCnt; ++i) {
            neededLists[i] = rawItems.get(i).listId;
        }

        SparseArray<EntryList> entryLists = BlacklistDb.getInstance().entryLists.loadLists(database, neededLists);

        for (int i = 0; i < itemsCnt; ++i) {
            RawProfileListItem item = rawItems.get(i);
            // Items already cached are kept, so a reload does not replace entries other code
            // holds.
            if (itemsById.indexOfKey(item._id) < 0) {
                EntryList entryList = entryLists.get(item.listId);
                // An entry whose list is gone is skipped; its row stays in the database.
                if (entryList == null) {
                    AppLog.warn("Can't find list with id %d for profile list entry, ignoring record", item.listId);
                    continue;
                } else {
                    ProfileListEntry l = new ProfileListEntry(item, this, entryList);
                    putItem(item._id, l);
                }
            }
        }
    }

    void removeByListId(int listId) {
        // Only the first entry with this list id is removed, and the break keeps the loop from
        // running on after items shrank. The database row is left as is.
        for (int i = 0, cnt = items.size(); i < cnt; ++i) {
            ProfileListEntry e = items.get(i);
            if (e.getListId() == listId) {
                itemsById.remove(e.item._id);
                items.remove(i);
                break;
            }
        }
    }

    @Override
    public String toString() {
        if (profile != null && profile.name != null) {
            return profile.name;
        } else {
            return super.toString();
        }
    }
}
