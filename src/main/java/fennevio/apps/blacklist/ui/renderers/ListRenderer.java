/*
 * Renders one list entry of a profile: the title is the list's name, the second button shows where
 * the entry's actions come from, and the subtitle and icons come from a cached ListInfo.
 * prepareItem builds that ListInfo through loadListInfo, collecting icon ids from the entry's
 * action chain in BlacklistDb and counting the list's items, and stores it with putValue.
 * bindViewHolder shows the stored info when present and calls loadItemState when none is found,
 * when the chain id no longer matches, or when isStale reports it.
 */
package fennevio.apps.blacklist.ui.renderers;

import android.view.View;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.ui.base.ViewHolders;

import java.util.ArrayList;

import fennevio.apps.blacklist.cache.ActionChain;
import fennevio.apps.blacklist.cache.ProfileListEntry;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.utils.ListTypes;

import tiny.lib.misc.app.RenderContext;

public class ListRenderer extends BaseEntryRenderer<ProfileListEntry> {

    @Override
    protected void bindViewHolder(RenderContext<ProfileListEntry> context, ProfileListEntry listEntry, int itemIndex, View convertView, ViewHolders.GenericEntryViewHolder<ProfileListEntry> holder, int state, int flags) {

        holder.setTitle(listEntry.list.list.name);

        ListTypes.ListType listFrom = listEntry.getActionsFrom();

        // Icon choice: List gets the list icon, ProfileList gets the profile-list icon, and any
        // other source keeps the profile icon.
        int iconResId = (listFrom == ListTypes.ListType.List) ? R.drawable.ic_actions_list : R.drawable.ic_actions_profile;

        if (listFrom == ListTypes.ListType.ProfileList)
            iconResId = R.drawable.ic_actions_profile_list;

        holder.setButton2Icon(iconResId);

        // The value is cast to ListInfo, the type loadListInfo stores with putValue.
        ListInfo li = (ListInfo) lookup(listEntry);

        if (li != null) {

            holder.setSubtitle(context.getContext().getString(R.string.fmt_entries, li.count));

            // Icons are only shown if they were collected for the entry's current action chain; a
            // changed chain id skips the early return and forces a reload.
            if (li.actionChainId == listEntry.getActionChainId()) {
                holder.setIcons(li.iconIds);

                if (!isStale(listEntry)) {
                    // cached info is still current, no reload needed
                    return;
                }
            }
        }

        loadItemState(listEntry, itemIndex);
    }

    /**
     * Runs from prepareItem; if anything throws, for example the database lookup, no new value is
     * stored for the entry.
     */
    private void loadListInfo(ProfileListEntry listEntry) {
        try {
            int actionChainId = listEntry.getActionChainId();
            ActionChain chain = BlacklistDb.getInstance().actionChains.get(actionChainId);

            ArrayList<Integer> iconIds = new ArrayList<Integer>();
            // A missing chain leaves the icon list empty rather than null.
            if (chain != null) {
                chain.collect(iconIds);
            }

            // count is the size of the whole list from getAll, so a list holding 12 entries
            // produces 12 for fmt_entries.
            int count = listEntry.list.getAll().size();

            ListInfo li = new ListInfo(count, iconIds, actionChainId);
            li.iconIds = iconIds;
            li.actionChainId = actionChainId;

            putValue(listEntry, li);
        } catch (Exception e) {
            // the entry is left without info
        }
    }

    @Override
    protected void prepareItem(ProfileListEntry o, int position) {
        loadListInfo(o);
        super.prepareItem(o, position);
    }

    /**
     * Snapshot of what bindViewHolder needs for one entry, kept through putValue.
     */
    private static class ListInfo {

        int count;
        ArrayList<Integer> iconIds;
        /**
         * Kept so bindViewHolder can tell whether the icons still belong to the entry's chain.
         */
        int actionChainId;

        public ListInfo(int count, ArrayList<Integer> iconIds, int actionChainId) {
            super();
            this.count = count;
            // A null list is replaced by an empty one, so iconIds is never null.
            this.iconIds = (iconIds == null) ? new ArrayList<Integer>() : iconIds;
            this.actionChainId = actionChainId;
        }
    }
}
