/*
 * Shows only a profile's name with the current filter text highlighted, and filters profiles by a
 * case-insensitive substring match on that name, where an empty filter matches every profile.
 */
package fennevio.apps.blacklist.ui.renderers;

import android.view.View;

import fennevio.apps.blacklist.ui.base.ViewHolders;

import fennevio.apps.blacklist.cache.ProfileListManager;

import tiny.lib.misc.app.RenderContext;
import tiny.lib.misc.utils.StringUtils;

public class ProfileNameRenderer extends HighlightingRenderer<ProfileListManager> {

    @Override
    protected boolean matchesFilter(ProfileListManager o, String filterText) {
        return (StringUtils.isEmpty(filterText) || o.profile.name.toLowerCase().contains(filterText.toLowerCase()));
    }

    @Override
    protected void bindViewHolder(final RenderContext<ProfileListManager> context, ProfileListManager entry, int itemIndex, View convertView, ViewHolders.GenericEntryViewHolder<ProfileListManager> holder, int state, int flags) {
        holder.setTitle(highlight(entry.profile.name, context.getFilterText()));
    }
}
