/*
 * Moves data between the system call log, SMS store and contacts and the application's lists and
 * log. The fill methods read a whole provider cursor into the given list, appending without
 * clearing it. clearCallLog, clearSmsLog, clearFromSystemLog and pushToLogs all funnel into
 * moveOut, which scans a log for rows matching a number, optionally saves each as a RawLogItem,
 * and deletes it by _id. exportItem does the reverse for one saved item, and deleteCalls and
 * deleteSms delete given entries by id.
 */
package fennevio.apps.blacklist.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import java.util.Collection;
import java.util.List;

import fennevio.apps.blacklist.cache.Entry;
import fennevio.apps.blacklist.cache.EntryList;
import fennevio.apps.blacklist.db.raw.EntryType;
import fennevio.apps.blacklist.db.raw.RawItemType;
import fennevio.apps.blacklist.db.raw.RawLogItem;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.utils.collections.ItemCollection;
import tiny.lib.phone.calltype.CallType;
import tiny.lib.phone.contacts.NumberUtils;
import tiny.lib.phone.log.CallLogEntry;
import tiny.lib.phone.log.LogEntry;
import tiny.lib.phone.log.SmsLogEntry;
import tiny.lib.phone.utils.PhoneBookUtils;

/**
 * Reads and changes the system call log, SMS store and contacts. In the entries read from the
 * logs, number and displayName hold the phone number, name the cached contact name, logType the
 * call or message type, and a message's body is the label.
 */
public final class LogUtils {
	/**
	 * SMS rows are read and written with the raw column names address, body, date, type and read
	 * under this URI.
	 */
	private static final Uri SMS_URI = PhoneBookUtils.Providers.Sms.CONTENT_URI;

	private LogUtils() {
	}

	public static void fillCallLog(List<HistoryEntry> entries) {
		final Cursor c = PhoneBookUtils.getCallLogCursor();
		// A missing cursor, such as from a failed query, leaves the list unchanged.
		if (c == null)
			return;
		while (c.moveToNext()) {
			final RecentEntry e = new RecentEntry();
			// The number fills both number and displayName, so sorting by displayName orders calls
			// by number.
			e.number = e.displayName = c.getString(c.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
			e.name = c.getString(c.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME));
			e.timestamp = c.getLong(c.getColumnIndexOrThrow(CallLog.Calls.DATE));
			e.logType = c.getInt(c.getColumnIndexOrThrow(CallLog.Calls.TYPE));
			entries.add(e);
		}
		c.close();
	}

	public static void fillSmsLog(List<HistoryEntry> entries) {
		final Cursor c = PhoneBookUtils.getSmsLogCursor();
		if (c == null)
			return;
		while (c.moveToNext()) {
			final LabeledEntry e = new LabeledEntry();
			e.number = e.displayName = c.getString(c.getColumnIndexOrThrow("address"));
			e.label = c.getString(c.getColumnIndexOrThrow("body"));
			e.timestamp = c.getLong(c.getColumnIndexOrThrow("date"));
			e.logType = c.getInt(c.getColumnIndexOrThrow("type"));
			entries.add(e);
		}
		c.close();
	}

	/**
	 * Every phone number of the contacts.
	 */
	public static void fillContacts(List<NumberEntry> entries) {
		final Cursor c = NumberUtils2.queryContactPhones();
		if (c == null)
			return;
		// A row fromCursor can't read is added as null, so the list may hold null elements.
		while (c.moveToNext())
			entries.add(fromCursor(c));
		c.close();
	}

	/**
	 * The contact phone at the cursor's row (NumberUtils2.queryContactPhones): the name as number,
	 * the phone number as displayName and the phone type as note. Null when the row can't be read.
	 */
	public static NumberEntry fromCursor(Cursor c) {
		try {
			return new NumberEntry(
					c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)),
					c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)),
					NumberUtils2.typeLabel(c.getInt(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE)),
							c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.LABEL))));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Removes the number's calls from the system call log; with keep, each is first put in the
	 * application's log under the contact.
	 */
	public static void clearCallLog(NumberEntry contact, String number, boolean keep) {
		// With keep, contact must not be null: its name, type label and match key go into each
		// saved item.
		moveOut(RawItemType.Call, contact, number, keep);
	}

	public static void clearSmsLog(NumberEntry contact, String number, boolean keep) {
		moveOut(RawItemType.Sms, contact, number, keep);
	}

	public static void clearFromSystemLog(NumberEntry contact, String number, boolean keep) {
		// Calls are handled before messages; each pass opens its own cursor.
		clearCallLog(contact, number, keep);
		clearSmsLog(contact, number, keep);
	}

	/**
	 * Moves the calls and messages of every number of the list out of the system logs, into the
	 * application's log.
	 */
	public static void pushToLogs(EntryList list) {
		for (Entry entry : list.getAll()) {
			// Only entries of type Number are moved; other entry types are skipped.
			if (entry.entry.type == EntryType.Number) {
				NumberEntry contact = NumberUtils2.findEntry(entry.entry.number);
				// A number no contact owns still gets an entry, built from the number alone, so
				// moveOut has one to read.
				if (contact == null)
					contact = new NumberEntry(null, entry.entry.number);
				clearFromSystemLog(contact, entry.entry.number, true);
			}
		}
	}

	/**
	 * Writes a logged item back into the system call log or SMS store.
	 */
	public static void exportItem(RawLogItem item) {
		final ContentValues values = new ContentValues();
		if (item.itemType == RawItemType.Call) {
			values.put(CallLog.Calls.NUMBER, item.number);
			values.put(CallLog.Calls.DATE, item.date);
			values.put(CallLog.Calls.DURATION, 0);
			// Outgoing and missed keep their type; every other CallType is written as incoming.
			values.put(CallLog.Calls.TYPE, item.eventType == CallType.Outgoing ? CallLog.Calls.OUTGOING_TYPE
					: item.eventType == CallType.Missed ? CallLog.Calls.MISSED_TYPE : CallLog.Calls.INCOMING_TYPE);
			// Restored calls are marked as not new.
			values.put(CallLog.Calls.NEW, 0);
			BackgroundExecutor.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
		} else {
			values.put("address", item.number);
			values.put("date", item.date);
			values.put("body", item.data);
			// SMS type 2 is a sent message and 1 a received one, so anything not outgoing goes to
			// the inbox, marked read.
			values.put("type", item.eventType == CallType.Outgoing ? 2 : 1);
			values.put("read", 1);
			BackgroundExecutor.getContentResolver().insert(SMS_URI, values);
		}
	}

	/**
	 * Deletes these calls from the system call log.
	 */
	public static void deleteCalls(ItemCollection<CallLogEntry> calls) {
		delete(CallLog.Calls.CONTENT_URI, calls);
	}

	/**
	 * Deletes these messages from the SMS store.
	 */
	public static void deleteSms(ItemCollection<SmsLogEntry> messages) {
		delete(SMS_URI, messages);
	}

	private static void delete(Uri uri, Collection<? extends LogEntry> entries) {
		for (LogEntry e : entries)
			BackgroundExecutor.getContentResolver().delete(uri, "_id = ?", new String[] { Integer.toString(e.getId()) });
	}

	private static void moveOut(RawItemType type, NumberEntry contact, String number, boolean keep) {
		final boolean call = type == RawItemType.Call;
		final Cursor c = call ? PhoneBookUtils.getCallLogCursor() : PhoneBookUtils.getSmsLogCursor();
		if (c == null)
			return;
		// Deletes go to the same provider the cursor was read from.
		final Uri uri = call ? CallLog.Calls.CONTENT_URI : SMS_URI;
		while (c.moveToNext()) {
			// Calls and messages name the number column differently; date, type, body and _id
			// share their names in both.
			final String rowNumber = c.getString(c.getColumnIndexOrThrow(call ? CallLog.Calls.NUMBER : "address"));
			// Every row of the log is read and compared in code through NumberUtils.isSameNumber.
			if (!NumberUtils.isSameNumber(rowNumber, number))
				continue;
			if (keep) {
				final RawLogItem item = new RawLogItem();
				item.itemType = type;
				item.number = rowNumber;
				item.date = c.getLong(c.getColumnIndexOrThrow("date"));
				final int code = c.getInt(c.getColumnIndexOrThrow("type"));
				// The provider's type code becomes a CallType through the call-log or SMS-box
				// mapping matching this log.
				item.eventType = call ? CallLogHelper.toCallLogType(code) : CallLogHelper.toSmsBoxType(code);
				item.data = call ? null : c.getString(c.getColumnIndexOrThrow("body"));
				item.isReaded = true;
				// In this NumberEntry layout, number holds the contact's name and note the phone
				// type label.
				item.cachedName = contact.number;
				item.cachedType = contact.note;
				item.groupKey = contact.getMatchKey();
				// Saved before the delete, so a row leaves the system log only after its copy is
				// stored.
				item.save();
			}
			// Without keep the row is deleted with no copy.
			BackgroundExecutor.getContentResolver().delete(uri, "_id = ?", new String[] { c.getString(c.getColumnIndexOrThrow("_id")) });
		}
		c.close();
	}
}
