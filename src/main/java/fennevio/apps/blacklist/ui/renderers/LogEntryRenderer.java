/*
 * Renders call and SMS history rows, choosing the layout by the entry's concrete type. RecentEntry
 * rows show name and number; LabeledEntry rows show the raw number or the matched contact's
 * number, with the label below. Both show a relative time, a clock time and an icon chosen from
 * logType. prepareItem binds the entry's number before the base preparation, and bindSmsEntry uses
 * containsNumber, findContact and isStale to decide whether to reload through loadItemState.
 * matchesFilter performs a case-insensitive search over name, contact number and number.
 */
package fennevio.apps.blacklist.ui.renderers;

import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.ui.base.ViewHolders;

import fennevio.apps.blacklist.utils.HistoryEntry;
import fennevio.apps.blacklist.utils.LabeledEntry;
import fennevio.apps.blacklist.utils.NumberEntry;
import fennevio.apps.blacklist.utils.NumberUtils2;
import fennevio.apps.blacklist.utils.RecentEntry;

import tiny.lib.misc.app.RenderContext;
import tiny.lib.misc.utils.StringUtils;

public class LogEntryRenderer extends SecondaryBaseRenderer<HistoryEntry> {

    @Override
    protected void bindViewHolder(RenderContext<HistoryEntry> context, HistoryEntry entry, int itemIndex, View convertView, ViewHolders.GenericEntryViewHolder<HistoryEntry> holder, int state, int flags) {
        // Entries that are neither RecentEntry nor LabeledEntry get nothing set here.
        if (entry instanceof RecentEntry) {
            bindCallEntry(context, (RecentEntry) entry, holder);
        } else if (entry instanceof LabeledEntry) {
            bindSmsEntry(context, (LabeledEntry) entry, holder, itemIndex);
        }
    }

    private void bindSmsEntry(RenderContext<HistoryEntry> context, LabeledEntry e, ViewHolders.GenericEntryViewHolder<HistoryEntry> holder, int position) {

        // Here logType picks the SMS icon: 1 is incoming, 2 is outgoing, and any other value gets
        // the plain SMS icon.
        switch (e.logType) {
            case 1:
                holder.setIconResource(R.drawable.ic_sms_in);
                break;

            case 2:
                holder.setIconResource(R.drawable.ic_sms_out);
                break;

            default:
                holder.setIconResource(R.drawable.ic_sms);
                break;
        }

        // A known number shows the contact's number when it has one and copies the display name
        // onto the entry, reloading only when isStale says so; an unknown number always calls
        // loadItemState.
        if (containsNumber(e.number)) {
            NumberEntry contact = findContact(e.number);

            if (contact != null && !StringUtils.isEmpty(contact.number)) {
                holder.setTitle(highlight(contact.number, context.getFilterText()));
                holder.setSubtitle(e.label);

                // Writing displayName into e.name lets matchesFilter find this entry by contact
                // name later.
                e.name = contact.displayName;
            } else {
                holder.setTitle(highlight(e.number, context.getFilterText()));
                holder.setSubtitle(e.label);
            }

            if (isStale(e.number)) {
                loadItemState(e, position);
            }
        } else {
            holder.setTitle(highlight(e.number, context.getFilterText()));
            holder.setSubtitle(e.label);

            loadItemState(e, position);
        }

        // DateFormat.getTimeFormat follows the device's 12 or 24 hour setting for the clock part.
        holder.setDateTime(NumberUtils2.formatRelativeTime(context.getContext(), e.timestamp, DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0), DateFormat.getTimeFormat(context.getContext()).format(e.timestamp));
    }

    private void bindCallEntry(RenderContext<HistoryEntry> context, RecentEntry e, ViewHolders.GenericEntryViewHolder<HistoryEntry> holder) {

        holder.setTitleAndSubtitle(highlight(e.name, context.getFilterText()), highlight(e.number, context.getFilterText()));
        holder.setDateTime(NumberUtils2.formatRelativeTime(context.getContext(), e.timestamp, DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0), DateFormat.getTimeFormat(context.getContext()).format(e.timestamp));

        // Only logType 1, 2 and 3 set an icon; any other value leaves the holder's icon as it was.
        switch (e.logType) {
            case 1:
                holder.setIconResource(android.R.drawable.sym_call_incoming);
                break;

            case 2:
                holder.setIconResource(android.R.drawable.sym_call_outgoing);
                break;

            case 3:
                holder.setIconResource(android.R.drawable.sym_call_missed);
                break;
        }
    }

    @Override
    protected boolean matchesFilter(HistoryEntry o, String search) {

        // An empty search accepts every entry.
        if (StringUtils.isEmpty(search))
            return true;

        boolean nameMatches = false;
        boolean numberMatches = false;

        if (!StringUtils.isEmpty(o.name))
            nameMatches = o.name.toLowerCase().contains(search.toLowerCase());

        // the contact is only looked up when the name itself does not match
        if (nameMatches)
            return true;

        // Second step: the contact's number, then the entry's own number, are tested; for search
        // "55", a name "Anna" fails but a number "0155" matches.
        NumberEntry contact = findContact(o.number);

        if (contact != null && !StringUtils.isEmpty(contact.number))
            nameMatches = nameMatches || contact.number.toLowerCase().contains(search.toLowerCase());

        if (!StringUtils.isEmpty(o.number))
            numberMatches = o.number.toLowerCase().contains(search.toLowerCase());

        return nameMatches || numberMatches;
    }

    @Override
    protected void prepareItem(HistoryEntry o, int position) {
        // The number is bound with this position before the base preparation runs.
        bindNumber(o.number, position);

        super.prepareItem(o, position);
    }
}
