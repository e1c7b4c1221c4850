/*
 * Renders NumberEntry rows that are read from a cursor and filtered by text. read and readItem
 * turn a cursor row into a NumberEntry, and matchesFilter decides which rows show. bindViewHolder
 * fills the title and subtitle: groups get a label and a count, special entry types get fixed
 * localized text, and plain numbers get highlighted text.
 */
package fennevio.apps.blacklist.ui.renderers;

import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.view.View;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.ui.base.ViewHolders;
import fennevio.apps.blacklist.utils.GroupEntry;
import fennevio.apps.blacklist.utils.LogUtils;
import fennevio.apps.blacklist.utils.NumberEntry;

import tiny.lib.misc.app.CursorReader;
import tiny.lib.misc.app.RenderContext;
import tiny.lib.misc.utils.StringUtils;

public class ContactRenderer extends HighlightingRenderer<NumberEntry> implements CursorReader {

	@Override
	public Object read(Cursor cursor, int position) {
		return readItem(cursor, position);
	}

	/**
	 * An empty or null filter matches everything. Otherwise the filter must be a case-insensitive
	 * substring of the number or, when one is present, of displayName; for example, filter "555"
	 * matches number "+1555010". number is read without a null check, so it must be set whenever a
	 * filter is given.
	 */
	@Override
	protected boolean matchesFilter(NumberEntry item, String filter) {
		return StringUtils.isEmpty(filter) || item.number.toLowerCase().contains(filter.toLowerCase())
				|| (!StringUtils.isEmpty(item.displayName) && item.displayName.toLowerCase().contains(filter.toLowerCase()));

	}

	@Override
	protected void bindViewHolder(RenderContext<NumberEntry> context, NumberEntry item, int position,
			View view, ViewHolders.GenericEntryViewHolder<NumberEntry> holder, int state, int flags) {

		// GroupEntry rows are handled before the type switch. The title is the localized group
		// label, ": " and the highlighted number, with a null number or filter turned into empty
		// text. The subtitle formats fmt_contacts_count with groupId.
		if (item instanceof GroupEntry) {
			holder.setTitleAndSubtitle(new SpannableStringBuilder().append(context.getContext().getString(R.string.group))
					.append(": ")
					.append(highlight(StringUtils.emptyIfNull(item.number), StringUtils.emptyIfNull(context.getFilterText()))),
					context.getContext()
							.getString(R.string.fmt_contacts_count, ((GroupEntry)item).groupId));
		} else {
			// Allows up to five subtitle lines; every case below except the default also turns off
			// single-line mode so the description can wrap.
			holder.subtitleView.setMaxLines(5);
			switch (item.type) {
				case InPeoples:
					holder.subtitleView.setSingleLine(false);
					holder.setTitleAndSubtitle(context.getContext().getString(R.string.in_peoples),
							context.getContext().getString(R.string.in_peoples_desc));
					break;
				case NumberLike:
					holder.subtitleView.setSingleLine(false);
					holder.setTitleAndSubtitle(context.getContext().getString(R.string.numberlike_number),
							context.getContext().getString(R.string.numberlike_number_desc));
					break;
				case InCallLogIncoming:
					holder.subtitleView.setSingleLine(false);
					holder.setTitleAndSubtitle(context.getContext().getString(R.string.in_call_log_incoming),
							context.getContext().getString(R.string.in_call_log_incoming_desc));
					break;
				case InCallLogOutgoing:
					holder.subtitleView.setSingleLine(false);
					holder.setTitleAndSubtitle(context.getContext().getString(R.string.in_call_log_outgoing),
							context.getContext().getString(R.string.in_call_log_outgoing_desc));
					break;
				case InCallLogMissed:
					holder.subtitleView.setSingleLine(false);
					holder.setTitleAndSubtitle(context.getContext().getString(R.string.in_call_log_missed),
							context.getContext().getString(R.string.in_call_log_missed_desc));
					break;
				case NotInPeoples:
					holder.subtitleView.setSingleLine(false);
					holder.setTitleAndSubtitle(context.getContext().getString(R.string.not_in_peoples),
							context.getContext().getString(R.string.not_in_peoples_desc));
					break;
				case Restricted:
					holder.subtitleView.setSingleLine(false);
					holder.setTitleAndSubtitle(context.getContext().getString(R.string.restricted_numbers),
							context.getContext().getString(R.string.restricted_numbers_desc));
					break;
				case Unknown:
					holder.subtitleView.setSingleLine(false);
					holder.setTitleAndSubtitle(context.getContext().getString(R.string.unknown_numbers),
							context.getContext().getString(R.string.unknown_numbers_desc));
					break;
				case Everyone:
					holder.subtitleView.setSingleLine(false);
					holder.setTitleAndSubtitle(context.getContext().getString(R.string.everyone),
							context.getContext().getString(R.string.everyone_desc));
					break;
				// The Group type uses a literal "Group: " prefix and formats the count field,
				// unlike the GroupEntry branch above.
				case Group:
					holder.subtitleView.setSingleLine(false);
					holder.setTitleAndSubtitle(new SpannableStringBuilder().append("Group: ")
							.append(highlight(item.number, context.getFilterText())),
							context.getContext().getString(R.string.fmt_contacts_count, item.count));
					break;
				// Plain numbers show the highlighted number as the title and "note: displayName"
				// as the subtitle, with only the name highlighted; a null note becomes empty text.
				default:
					holder.setTitleAndSubtitle(highlight(item.number, context.getFilterText()), new SpannableStringBuilder()
							.append(StringUtils.emptyIfNull(item.note)).append(": ")
							.append(highlight(item.displayName, context.getFilterText())));
					break;
			}
		}
	}

	/**
	 * Moves the cursor to position before reading, and substitutes an empty NumberEntry when
	 * LogUtils.fromCursor returns null, so callers of read never get null.
	 */
	public NumberEntry readItem(Cursor cursor, int position) {
		cursor.moveToPosition(position);
		NumberEntry result = LogUtils.fromCursor(cursor);
		return (result == null) ? new NumberEntry() : result;
	}
}
