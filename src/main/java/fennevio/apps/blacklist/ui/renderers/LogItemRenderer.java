/*
 * Renders call and SMS log rows: bold text until the row is marked read, an icon chosen by event
 * and item type, a title and subtitle from the contact lookup cache or from names cached on the
 * item, and a relative date with the time of day. prepareItem caches the lookup for the item's
 * number before the base preparation, and binding reads that cache. When the contact's name or
 * note differs from the item's cached copy, binding updates the item and saves it. Marking read
 * runs in the background and ends in a delayed, de-duplicated notification update.
 */
package fennevio.apps.blacklist.ui.renderers;

import android.graphics.Typeface;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.EntryType;
import fennevio.apps.blacklist.db.raw.RawLogItem;
import fennevio.apps.blacklist.phone.PhoneManager;
import fennevio.apps.blacklist.ui.base.ViewHolders;
import fennevio.apps.blacklist.utils.NumberEntry;
import fennevio.apps.blacklist.utils.NumberUtils2;

import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.app.RenderContext;
import tiny.lib.misc.app.adapter.ItemRenderers;
import tiny.lib.misc.utils.StringUtils;

public class LogItemRenderer extends BaseRenderer<RawLogItem> {

	/**
	 * Handler message code for the notification update. processMessage turns it into an
	 * ACTION_UPDATE_NOFTIFICATION action intent and passes every other code to the base class.
	 */
	private final static int	NOTIFY_USER_INTERFACE	= 4;

	public LogItemRenderer(ItemRenderers.Config config) {
		super(config);
	}

	@Override
	protected void processMessage(Message msg) {
		if (msg.what == NOTIFY_USER_INTERFACE) {
			BackgroundExecutor.sendIntent(PhoneManager.createActionIntent("ACTION_UPDATE_NOFTIFICATION"));
		} else {
			super.processMessage(msg);
		}
	}

	/**
	 * At most one update is pending at a time: while a message with this code is queued, further
	 * calls do nothing. For example, ten rows marked read within one second send one intent, about
	 * 1000 ms after the first call.
	 */
	private void scheduleNotificationUpdate() {
		if (!getHandler().hasMessages(NOTIFY_USER_INTERFACE)) {
			final Message msg = getHandler().obtainMessage(NOTIFY_USER_INTERFACE);
			sendDelayed(msg, 1000);
		}
	}

	@Override
	protected void bindViewHolder(RenderContext<RawLogItem> context, final RawLogItem item, int position, View view,
			ViewHolders.GenericEntryViewHolder<RawLogItem> holder, int state, int flags) {
		/*
		 * -= Make item bold if it is unread =-
		 */
		if (item.isUnreadExists) {
			holder.titleView.setTypeface(Typeface.DEFAULT_BOLD);
		} else if (item.isReaded && item.isReaddenInst) {
			holder.titleView.setTypeface(Typeface.DEFAULT);
		} else {
			holder.titleView.setTypeface(Typeface.DEFAULT_BOLD);
			// isReaded is set on the binding thread at once, but the normal typeface also needs
			// isReaddenInst, which only the background task sets after markGroupRead. A bind that
			// happens before the task finishes lands in this branch again and queues another
			// write.
			item.isReaded = true;
			runInBackground(new Runnable() {
				@Override
				public void run() {
					BlacklistDb.getInstance().markGroupRead(item);
					item.isReaddenInst = true;

					scheduleNotificationUpdate();
				}
			});
			if (getHandler().hasMessages(NOTIFY_USER_INTERFACE)) {
			}
		}

		// The icon is chosen by event type, then item type. Missed SMS reuse the incoming SMS
		// icon, item types other than Sms fall back to the call icons, and event types without a
		// case keep the previous icon.
		switch (item.eventType) {
			case Incoming:
				switch (item.itemType) {
					case Sms:
						holder.setIconResource(R.drawable.ic_sms_in);
						break;
					case Call:
						holder.setIconResource(android.R.drawable.sym_call_incoming);
						break;
					default:
						holder.setIconResource(android.R.drawable.sym_call_incoming);
						break;
				}
				break;
			case Outgoing:
				switch (item.itemType) {
					case Sms:
						holder.setIconResource(R.drawable.ic_sms_out);
						break;
					case Call:
						holder.setIconResource(android.R.drawable.sym_call_outgoing);
						break;
					default:
						holder.setIconResource(android.R.drawable.sym_call_outgoing);
						break;
				}
				break;
			case Missed:
				switch (item.itemType) {
					case Sms:
						holder.setIconResource(R.drawable.ic_sms_in);
						break;
					case Call:
						holder.setIconResource(android.R.drawable.sym_call_missed);
						break;
					default:
						holder.setIconResource(android.R.drawable.sym_call_missed);
						break;
				}
				break;
		}

		switch (item.itemType) {
			case Sms:
				// Collapsed rows show one marquee line. Expanded rows (state bit 4) allow up to 255
				// lines.
				if ((state & 4) == 0) {
					holder.subtitleView.setSingleLine(true);
					holder.subtitleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					holder.subtitleView.setMaxLines(1);
				} else {
					holder.subtitleView.setSingleLine(false);
					holder.subtitleView.setMaxLines(0xFF);
					holder.subtitleView.setEllipsize(null);
				}

				// A non-empty noGenName wins over any lookup: it becomes cachedName and the title
				// reads "name (number)". Unlike the Call branch, this branch does not save the
				// item.
				if (!StringUtils.isEmpty(item.noGenName)) {
					item.cachedName = item.noGenName;
					NumberEntry.normalizeNumber(item.number);
					holder.setTitle(new SpannableStringBuilder().append(StringUtils.emptyIfNull(item.cachedName)).append(" (")
							.append(StringUtils.emptyIfNull(item.number)).append(")"));

					holder.setSubtitle(item.data);
					break;
				}

				if (containsNumber(item.number)) {
					NumberEntry entry = findContact(item.number);

					// groupKey is filled once and then saved. It comes from the contact's match
					// key or, when there is no contact, from a NumberEntry built from the bare
					// number.
					if (StringUtils.isEmpty(item.groupKey)) {
						if (entry != null) {
							item.groupKey = entry.getMatchKey();
						} else {
							item.groupKey = new NumberEntry(null, item.number).getMatchKey();
						}
						item.save();
					}

					if (entry != null) {
						// The cached name and type are overwritten only when they are empty or
						// differ from the contact, so save runs only on a change; the later two
						// branches also refresh groupKey. For example, cachedName "A", cachedType
						// "Work" and a contact number "B" skip the first test and take the second.
						if (StringUtils.isEmpty(item.cachedName) || StringUtils.isEmpty(item.cachedType)) {
							item.cachedName = entry.number;
							item.cachedType = entry.note;
							item.save();
						} else if (StringUtils.isEmpty(item.cachedName) || !item.cachedName.equals(entry.number)) {
							item.cachedName = entry.number;
							item.cachedType = entry.note;
							item.groupKey = entry.getMatchKey();
							item.save();
						} else if (StringUtils.isEmpty(item.cachedType) || !item.cachedType.equals(entry.note)) {
							item.cachedName = entry.number;
							item.cachedType = entry.note;
							item.groupKey = entry.getMatchKey();
							item.save();
						}

						// The tag is the note's first character, and the title reads "number (tag
						// displayName)" using the contact's fields.
						String tag = "";
						if (!StringUtils.isEmpty(entry.note)) {
							tag = entry.note.substring(0, 1);

						}

						holder.setTitle(new SpannableStringBuilder().append(StringUtils.emptyIfNull(entry.number)).append(" (")
								.append(StringUtils.emptyIfNull(tag)).append(" ").append(StringUtils.emptyIfNull(entry.displayName))
								.append(")"));
						holder.setSubtitle(item.data);
					} else {
						holder.setTitle(item.number);
						holder.setSubtitle(item.data);
					}

					// Row state is reloaded only when isStale reports the number as stale.
					if (isStale(item.number)) {
						loadItemState(item, position);
					}
					break;
				}

				// With no cached lookup, the row falls back on the name and type saved on the
				// item, shown as "name (tag number)" where tag is the first character of
				// cachedType. Item state is requested on every such bind, not only when stale.
				if (StringUtils.isEmpty(item.cachedName)) {
					holder.setTitle(item.number);
					holder.setSubtitle(item.data);
				} else {
					if (StringUtils.isEmpty(item.cachedType)) {
						holder.setTitle(new SpannableStringBuilder().append(StringUtils.emptyIfNull(item.cachedName))
								.append(" (").append(StringUtils.emptyIfNull(item.number)).append(")"));
					} else {
						String tag = "";
						if (item.cachedType != null && item.cachedType.length() >= 1) {
							tag = item.cachedType.substring(0, 1);
						}
						holder.setTitle(new SpannableStringBuilder().append(StringUtils.emptyIfNull(item.cachedName))
								.append(" (").append(StringUtils.emptyIfNull(tag)).append(" ")
								.append(StringUtils.emptyIfNull(item.number)).append(")"));

					}
					holder.setSubtitle(item.data);
				}
				loadItemState(item, position);
				break;
			case Call:
				// The same noGenName shortcut for calls, except that the item is saved and the
				// number becomes the subtitle.
				if (!StringUtils.isEmpty(item.noGenName)) {
					item.cachedName = item.noGenName;
					NumberEntry.normalizeNumber(item.number);
					item.save();
					holder.setTitle(item.noGenName);
					holder.setSubtitle(item.number);
					break;
				}

				if (containsNumber(item.number)) {
					NumberEntry entry = findContact(item.number);
					if (entry != null) {
						if (StringUtils.isEmpty(item.cachedName) || StringUtils.isEmpty(item.cachedType)) {
							item.cachedName = entry.number;
							item.cachedType = entry.note;
							item.save();
						} else if (StringUtils.isEmpty(item.cachedName) || !item.cachedName.equals(entry.number)) {
							item.cachedName = entry.number;
							item.cachedType = entry.note;
							item.save();
						} else if (StringUtils.isEmpty(item.cachedType) || !item.cachedType.equals(entry.note)) {
							item.cachedName = entry.number;
							item.cachedType = entry.note;
							item.save();
						}
						holder.setTitle(entry.number);

						// The subtitle is "note: displayName" when a note exists and the raw
						// number for plain Number entries; otherwise the holder keeps its previous
						// subtitle.
						if (!StringUtils.isEmpty(entry.note)) {
							holder.setSubtitle(entry.note + ": " + entry.displayName);
						} else if (entry.type == EntryType.Number) {
							holder.setSubtitle(item.number);
						}
					} else {
						holder.setTitle(item.number);
					}

					if (isStale(item.number)) {
						loadItemState(item, position);
					}
					break;
				}

				// The fallback shows cachedName with "type: number" or just the number as the
				// subtitle. With no cachedName, the title is the number alone and the subtitle is
				// left untouched.
				if (StringUtils.isEmpty(item.cachedName)) {
					holder.setTitle(item.number);
				} else {
					holder.setTitle(item.cachedName);

					if (StringUtils.isEmpty(item.cachedType)) {
						holder.setSubtitle(item.number);
					} else {
						holder.setSubtitle(item.cachedType + ": " + item.number);
					}
				}
				loadItemState(item, position);
				break;
		}

		// Passes second resolution and a one-day transition to NumberUtils2.formatRelativeTime,
		// with the time of day in the device's format as the second part.
		holder.setDateTime(
				NumberUtils2.formatRelativeTime(context.getContext(), item.date, DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0),
				DateFormat.getTimeFormat(context.getContext()).format(item.date));
	}

	@Override
	protected void prepareItem(RawLogItem item, int position) {
		// Caches the lookup for the number before the base preparation, so that binding can find
		// it with containsNumber.
		bindNumber(item.number, position);
		super.prepareItem(item, position);
	}


}
