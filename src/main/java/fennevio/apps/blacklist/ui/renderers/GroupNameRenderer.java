/*
 * Lists entry lists by name. An empty filter shows every list; otherwise the filter must be a
 * case-insensitive substring of the list name. The title is the name highlighted with the current
 * filter text.
 */
package fennevio.apps.blacklist.ui.renderers;

import android.view.View;

import fennevio.apps.blacklist.cache.EntryList;
import fennevio.apps.blacklist.ui.base.ViewHolders;

import tiny.lib.misc.app.RenderContext;
import tiny.lib.misc.utils.StringUtils;

public class GroupNameRenderer extends HighlightingRenderer<EntryList> {

	@Override
	protected boolean matchesFilter(EntryList item, String filter) {
		return StringUtils.isEmpty(filter) || item.list.name.toLowerCase().contains(filter.toLowerCase());
	}

	@Override
	protected void bindViewHolder(RenderContext<EntryList> context, EntryList item, int position, View view,
			ViewHolders.GenericEntryViewHolder<EntryList> holder, int state, int flags) {
		holder.setTitle(highlight(item.list.name, context.getFilterText()));
	}

}
