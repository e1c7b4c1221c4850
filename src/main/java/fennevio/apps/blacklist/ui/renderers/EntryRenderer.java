/*
 * Binds cached Entry items into list rows. The title is always the entry's name, and the subtitle
 * is a localized description or format chosen by entry type. Number entries with generated names
 * go through the inherited contact-lookup cache, and item state is requested when the number has
 * not been looked up yet.
 */
package fennevio.apps.blacklist.ui.renderers;

import android.text.SpannableStringBuilder;
import android.view.View;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.Entry;
import fennevio.apps.blacklist.ui.base.ViewHolders;
import fennevio.apps.blacklist.utils.NumberEntry;

import tiny.lib.misc.app.RenderContext;
import tiny.lib.misc.utils.StringUtils;

public class EntryRenderer extends BaseRenderer<Entry> {

	@Override
	protected void bindViewHolder(RenderContext<Entry> context, Entry item, int position, View view,
			ViewHolders.GenericEntryViewHolder<Entry> holder, int state, int flags) {

		// Entry types with no case here leave the holder's text as it was.
		switch (item.entry.type) {
		case InPeoples:
			holder.setTitleAndSubtitle(item.entry.name, context.getContext().getString(R.string.in_peoples_desc));
			break;
		case NotInPeoples:
			holder.setTitleAndSubtitle(item.entry.name, context.getContext().getString(R.string.not_in_peoples_desc));
			break;
		case Restricted:
			holder.setTitleAndSubtitle(item.entry.name, context.getContext()
					.getString(R.string.restricted_numbers_desc));
			break;
		case Unknown:
			holder.setTitleAndSubtitle(item.entry.name,
					context.getContext().getString(R.string.unknown_numbers_desc));
			break;
		case Group:
			holder.setTitleAndSubtitle(item.entry.name, context.getContext()
					.getString(R.string.fmt_group, item.entry.number));
			break;
		case NumberLike:
			holder.setTitleAndSubtitle(item.entry.name,
					context.getContext().getString(R.string.numberlike_number));
			break;
		case InCallLogIncoming:
			holder.setTitleAndSubtitle(item.entry.name, context.getContext()
					.getString(R.string.in_call_log_incoming));
			break;
		case InCallLogOutgoing:
			holder.setTitleAndSubtitle(item.entry.name, context.getContext()
					.getString(R.string.in_call_log_outgoing));
			break;
		case InCallLogMissed:
			holder.setTitleAndSubtitle(item.entry.name, context.getContext().getString(R.string.in_call_log_missed));
			break;
		case Wildcard:
			holder.setTitleAndSubtitle(item.entry.name, context.getContext().getString(R.string.fmt_wildcard,
					item.entry.number));
			break;
		case Everyone:
			holder.setTitleAndSubtitle(item.entry.name, context.getContext().getString(R.string.everyone));
			break;
		case Number:
			// A name that is not generated is shown as stored, with the number as the subtitle,
			// and no lookup is made.
			if (!item.entry.isGenName) {
				holder.setTitleAndSubtitle(item.entry.name, item.entry.number);
				break;
			}

			// Cached lookup: a found contact puts its number field in the title and uses "note
			// :number" as the subtitle when a note exists. A cached null falls back to the stored
			// name.
			if (containsNumber(item.entry.number)) {
				NumberEntry entry = findContact(item.entry.number);

				if (entry != null) {
					if (!StringUtils.isEmpty(entry.note)) {
						holder.setTitleAndSubtitle(
								entry.number,
								new SpannableStringBuilder().append(StringUtils.emptyIfNull(entry.note)).append(" :")
									.append(StringUtils.emptyIfNull(item.entry.number)));
					} else {
						holder.setTitleAndSubtitle(entry.number, item.entry.number);
					}
				} else {
					holder.setTitleAndSubtitle(item.entry.name, item.entry.number);
				}
			} else {
				// Not cached yet: the stored text is shown now, then a lookup is stored and item
				// state is requested, so a later bind takes the cached path above.
				holder.setTitleAndSubtitle(item.entry.name, item.entry.number);
				if (item.entry.isGenName && !containsNumber(item.entry.number)) {
					bindNumber(item.entry.number, position);
					loadItemState(item, position);
				}
			}
			break;
		}
	}
}
