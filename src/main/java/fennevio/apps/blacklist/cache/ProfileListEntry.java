/*
 * Wraps one stored link between a profile and a list, together with that list and the owning
 * ProfileListManager. It decides which action chain applies to the entry from useActionsFrom: the
 * list's chain, the entry's own chain, or the profile's chain. ensureActionChain creates a missing
 * chain when the source permits it. Ordering goes through Prioritized on the item's prio field.
 */
package fennevio.apps.blacklist.cache;

import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.RawProfileListItem;
import fennevio.apps.blacklist.utils.ListTypes;

import tiny.lib.sorm.Database;
import tiny.lib.sorm.Prioritized;

public class ProfileListEntry implements Prioritized {
    public final RawProfileListItem item;
    public final EntryList list;
    final ProfileListManager owner;

    public ProfileListEntry(RawProfileListItem item, ProfileListManager owner, EntryList list) {
        this.item = item;
        this.list = list;
        this.owner = owner;
    }

    public int getProfileId() {
        return item.profileId;
    }

    public int getListId() {
        return item.listId;
    }

    /**
     * Chooses List only when the list has a chain id above zero, that chain loads, and it holds at
     * least one item. In every other case it chooses Profile. ProfileListManager.createEntry uses
     * this choice to set a new entry's action source.
     */
    ListTypes.ListType resolveActionSource(Database database) {
        ListTypes.ListType res = ListTypes.ListType.Profile; // default

        if (list.list.actionChainId > 0) {
            ActionChain ac = BlacklistDb.getInstance().actionChains.loadChain(database, list.list.actionChainId);
            if (ac != null && ac.getItems(database).size() > 0) { // list action chain is non-empty
                res = ListTypes.ListType.List;
            }
        }

        return res;
    }

    public int getActionChainId() {
        // A List ordinal yields the list's chain and a ProfileList ordinal yields the item's own
        // chain. Any other value, Profile included, yields the owning profile's chain. For
        // example, ProfileList with item.actionChainId 0 yields 0, which ensureActionChain treats
        // as missing.
        return item.useActionsFrom == ListTypes.ListType.List.ordinal() ? list.list.actionChainId : item.useActionsFrom == ListTypes.ListType.ProfileList.ordinal() ? item.actionChainId : owner.profile.actionChainId;
    }

    public ListTypes.ListType getActionsFrom() {
        return ListTypes.ListType.fromOrdinal(item.useActionsFrom);
    }

    public void setActionsFrom(ListTypes.ListType actionsFrom) {
        item.useActionsFrom = actionsFrom.ordinal();
    }

    /**
     * Does nothing while the resolved id is above zero. A Profile source throws instead of
     * creating a chain. For List or ProfileList, the new chain's id is written into whichever row
     * the id was read from, and that row is saved.
     */
    public void ensureActionChain(Database database) {
        if (getActionChainId() <= 0) {
            int actionsFrom = item.useActionsFrom;

            if (actionsFrom == ListTypes.ListType.Profile.ordinal()) // Must be attached to existing chain
                throw new RuntimeException("Profile does not linked to existing chain - BAD");

            ActionChain ac = BlacklistDb.getInstance().actionChains.createChain(database);

            if (actionsFrom == ListTypes.ListType.List.ordinal()) {
                list.list.actionChainId = ac.chain._id;
                list.list.save(database);
            } else if (actionsFrom == ListTypes.ListType.ProfileList.ordinal()) {
                item.actionChainId = ac.chain._id;
                item.save(database);
            } else
                throw new RuntimeException("Unknown useActionsFrom value = " + actionsFrom);
        }
    }

    @Override
    public long getPrio() {
        return item.prio;
    }

    @Override
    public long setPrio(long newPos) {
        // Returns the previous prio. Only the in-memory item changes; the owning manager's persist
        // saves it.
        long ret = item.prio;
        item.prio = newPos;
        return ret;
    }
}
