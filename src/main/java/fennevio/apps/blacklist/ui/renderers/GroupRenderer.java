/*
 * Shows entry lists with their entry count and, when not editable, a list button and the icons of
 * the list's action chain. prepareItem computes a GroupStats for the item and stores it with
 * putValue, keyed by the item. bindViewHolder reads it back through lookup and requests loading
 * when none is stored or when isStale reports the item.
 */
package fennevio.apps.blacklist.ui.renderers;

import android.view.View;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.ActionChain;
import fennevio.apps.blacklist.cache.EntryList;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.ui.base.ViewHolders;

import java.util.ArrayList;

import tiny.lib.misc.app.RenderContext;

public class GroupRenderer extends BaseEntryRenderer<EntryList> {

	/**
	 * When false, rows get the list button icon and the action-chain icons.
	 */
	final boolean							editable;

	public GroupRenderer(boolean editable) {
		super();
		this.editable = editable;
	}

	
	@Override
	protected void bindViewHolder(RenderContext<EntryList> context, final EntryList item, int position, View view,
			ViewHolders.GenericEntryViewHolder<EntryList> holder, int state, int flags) {

		holder.setTitle(item.list.name);
		if (!editable) {
			holder.setButton2Icon(R.drawable.ic_actions_list);
		}

		GroupStats stats = (GroupStats) lookup(item);

		if (stats != null) {
			holder.setSubtitle(context.getContext().getString(R.string.fmt_entries, stats.count));

			if (!editable) {
				holder.setIcons(stats.iconIds);
			}
			// If stats are present, state loads only for items reported as stale. If there are no
			// stats, loading is always requested.
			if (!isStale(item)) {
				return;
			}
		}

		loadItemState(item, position);
	}

	/**
	 * Counts entries via getAll and collects icons only for a positive actionChainId found in
	 * BlacklistDb. Any exception leaves no stats stored, so binding keeps requesting loads.
	 */
	private void loadEntryStats(final EntryList item) {
		try {

			int count = item.getAll().size();

			ArrayList<Integer> iconIds = new ArrayList<Integer>();
			if (!editable && item.list.actionChainId > 0) {
				ActionChain actionChain = BlacklistDb.getInstance().actionChains.get(item.list.actionChainId);
				if (actionChain != null) {
					actionChain.collect(iconIds);
				}
			}
			putValue(item, new GroupStats(count, iconIds));
		}
		catch (Exception e) {

		}
	}

	@Override
	protected void prepareItem(EntryList item, int position) {
		loadEntryStats(item);
		super.prepareItem(item, position);
	}

	private static class GroupStats {
		int					count;
		ArrayList<Integer>	iconIds;

		public GroupStats(int count, ArrayList<Integer> iconIds) {
			super();
			this.count = count;
			this.iconIds = iconIds;
		}
	}
}
