/*
 * Renders a profile row with edit and profile buttons, the profile's name, and a subtitle naming
 * the lists it contains. prepareItem calls loadProfileInfo, which looks up each list's name in
 * BlacklistDb, joins them into a summary and stores a ProfileInfo with putValue. bindViewHolder
 * shows that summary when one is found, and calls loadItemState when none is found or isStale
 * reports it.
 */
package fennevio.apps.blacklist.ui.renderers;

import android.view.View;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.ui.base.ViewHolders;

import fennevio.apps.blacklist.cache.ProfileListManager;
import fennevio.apps.blacklist.cache.ProfileListEntry;
import fennevio.apps.blacklist.db.BlacklistDb;

import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.app.RenderContext;

public class ProfileRenderer extends BaseEntryRenderer<ProfileListManager> {

    @Override
    protected void prepareItem(ProfileListManager o, int position) {
        loadProfileInfo(o);
        super.prepareItem(o, position);
    }

    @Override
    protected void bindViewHolder(final RenderContext<ProfileListManager> context, ProfileListManager o, int itemIndex, View convertView, ViewHolders.GenericEntryViewHolder<ProfileListManager> holder, int state, int flags) {

        holder.setButton1Icon(R.drawable.ic_list_edit);
        holder.setButton2Icon(R.drawable.ic_actions_profile);
        holder.setTitle(o.profile.name);

        // The value is cast to ProfileInfo, the type loadProfileInfo stores.
        ProfileInfo info = (ProfileInfo) lookup(o);

        if (info != null) {
            holder.setSubtitle(info.listSummary);

            if (!isStale(o)) {
                return;
            }
        }

        loadItemState(o, itemIndex);
    }

    private void loadProfileInfo(final ProfileListManager profile) {
        try {
            StringBuilder listNames = new StringBuilder();
            for (ProfileListEntry pl : profile.getItems()) {
                listNames.append(BlacklistDb.getInstance().entryLists.getListName(pl.getListId())).append(", ");
            }

            ProfileInfo info = new ProfileInfo();
            info.enabled = true;

            // The trailing ", " is cut at the last comma, so lists A and B become "A, B"; a
            // profile with no lists keeps listSummary null.
            if (listNames.length() > 0)
                info.listSummary = BackgroundExecutor.getString(R.string.fmt_lists, new Object[]{listNames.toString().substring(0, listNames.lastIndexOf(","))});

            // Any exception before this point leaves no new value stored for the profile.
            putValue(profile, info);
        } catch (Exception e) {
            // the profile is left without info
        }
    }

    private static class ProfileInfo {

        boolean enabled;
        String listSummary;
    }
}
