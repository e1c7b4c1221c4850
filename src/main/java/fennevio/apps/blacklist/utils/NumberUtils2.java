/*
 * Gathers provider lookups and small phone actions used across the application. Lookups go through
 * the private query, which turns any provider exception into a logged null, so every method
 * reading a cursor here must handle null. Writes, deletes and system services come from
 * BackgroundExecutor. findEntry fills a NumberEntry the same way LogUtils.fromCursor does, so both
 * can be used alike.
 */
package fennevio.apps.blacklist.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateUtils;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import fennevio.apps.blacklist.AppSettings;
import tiny.lib.log.AppLog;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.phone.contacts.NumberUtils;
import tiny.lib.phone.utils.PhoneBookUtils;

/**
 * Phone number helpers over the contacts, the call log and the SMS store. The plain number
 * rules (normalize, isPhoneNumber, isSameNumber) are in tiny.lib.phone.contacts.NumberUtils.
 */
public final class NumberUtils2 {
	/**
	 * The time after which a beta build stops; 0 for a release build.
	 */
	static final long BETA_EXPIRY_TIME = 0L;

	private NumberUtils2() {
	}

	/**
	 * The lookup key of the contact owning the number; null when no contact has it.
	 */
	public static String getContactKey(String number) {
		// "-1" and "-2" are refused like an empty number, without a lookup.
		if (StringUtils.isEmpty(number) || "-1".equals(number) || "-2".equals(number))
			return null;

		// Only the first matching contact's key is returned when several contacts share the
		// number.
		final Cursor c = query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
				new String[] { ContactsContract.PhoneLookup.LOOKUP_KEY }, null, null, null);
		try {
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * The groups of the contact with this lookup key, lower-cased, each named as the contacts
	 * picker names it (system id, else title). Empty for a null key.
	 */
	public static String[] getContactGroups(String contactKey) {
		final ArrayList<String> groups = new ArrayList<String>();
		// Checked after the list is made, so a null key returns a new empty array.
		if (contactKey == null)
			return new String[0];

		// First the contact's group-membership rows by lookup key and mimetype, then one Groups
		// query per membership to name that group.
		final Cursor members = query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID },
				ContactsContract.Data.LOOKUP_KEY + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
				new String[] { contactKey, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE }, null);
		if (members != null) {
			while (members.moveToNext()) {
				final Cursor group = query(ContactsContract.Groups.CONTENT_URI,
						new String[] { ContactsContract.Groups.SYSTEM_ID, ContactsContract.Groups.TITLE },
						ContactsContract.Groups._ID + " = ?", new String[] { members.getString(0) }, null);
				if (group != null) {
					if (group.moveToFirst()) {
						// The system id wins over the title; a group with neither is left out, and
						// names are lower-cased in the default locale.
						final String name = group.isNull(0) ? group.getString(1) : group.getString(0);
						if (name != null)
							groups.add(name.toLowerCase());
					}
					group.close();
				}
			}
			members.close();
		}
		return groups.toArray(new String[groups.size()]);
	}

	/**
	 * True when the call log holds a call of this CallLog.Calls type from or to the number.
	 */
	public static boolean isInCallLog(String number, int callLogType) {
		// The type is filtered by the provider; numbers are compared in code with isSameNumber,
		// stopping at the first match.
		final Cursor c = PhoneBookUtils.getCallLogCursor(null, CallLog.Calls.TYPE + " = ?", Integer.toString(callLogType));
		if (c == null)
			return false;
		try {
			final int column = c.getColumnIndexOrThrow(CallLog.Calls.NUMBER);
			while (c.moveToNext())
				if (NumberUtils.isSameNumber(c.getString(column), number))
					return true;
			return false;
		} finally {
			c.close();
		}
	}

	/**
	 * The contact that owns the number: number holds the contact's name, displayName its phone
	 * number and note the phone type. Null when no contact has it.
	 */
	public static NumberEntry findEntry(String number) {
		if (StringUtils.isEmpty(number))
			return null;

		final Cursor c = query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
				new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER,
						ContactsContract.PhoneLookup.TYPE, ContactsContract.PhoneLookup.LABEL }, null, null, null);
		try {
			// Only the first lookup row is used.
			if (c == null || !c.moveToFirst())
				return null;
			return new NumberEntry(c.getString(0), c.getString(1), typeLabel(c.getInt(2), c.getString(3)));
		} finally {
			if (c != null)
				c.close();
		}
	}

	static String typeLabel(int type, String label) {
		// Built from the platform's phone type strings; label is used for a custom type.
		return ContactsContract.CommonDataKinds.Phone.getTypeLabel(BackgroundExecutor.getResources(), type, label).toString();
	}

	public static String formatNumber(String number) {
		final String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
		// PhoneNumberUtils gives null for a number it can't format, and the raw number is returned
		// then.
		return formatted != null ? formatted : number;
	}

	public static String formatMillis(long millis) {
		// A new formatter per call, since SimpleDateFormat is not thread-safe; Locale.US keeps the
		// digits ASCII, while the time zone is the default one.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
	}

	public static CharSequence formatRelativeTime(Context context, long time, long minResolution, long transitionResolution, int flags) {
		return DateUtils.getRelativeDateTimeString(context, time, minResolution, transitionResolution, flags);
	}

	public static void call(String number) {
		// ACTION_CALL places the call at once rather than opening the dialer.
		IntentUtils.start(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null)));
	}

	public static void sendSms(String number) {
		// Opens a message composer addressed to the number.
		IntentUtils.start(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null)));
	}

	public static void copyToClipboard(String number) {
		final ClipboardManager clipboard = (ClipboardManager) BackgroundExecutor.getSystemService(Context.CLIPBOARD_SERVICE);
		// The number is both the clip label and its text.
		clipboard.setPrimaryClip(ClipData.newPlainText(number, number));
	}

	/**
	 * Adds an incoming call from the number, made now, to the call log.
	 */
	public static void logCall(String number) {
		final ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.DATE, System.currentTimeMillis());
		values.put(CallLog.Calls.DURATION, 0);
		values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
		// Marked new, unlike the calls exportItem restores.
		values.put(CallLog.Calls.NEW, 1);
		resolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	/**
	 * Adds an empty message received now from the number to the SMS inbox.
	 */
	public static void logSms(String number) {
		final ContentValues values = new ContentValues();
		values.put("address", number);
		values.put("date", System.currentTimeMillis());
		// Type 1 puts it in the inbox; it is marked read, with an empty body.
		values.put("type", 1);
		values.put("read", 1);
		values.put("body", "");
		resolver().insert(PhoneBookUtils.Providers.Sms.CONTENT_URI, values);
	}

	/**
	 * The contact groups with their member counts (system_id, title, summ_count).
	 */
	public static Cursor queryGroups() {
		// Column order _id, system_id, title, summary count fixes their indexes 0 to 3; deleted
		// groups are left out.
		return query(ContactsContract.Groups.CONTENT_SUMMARY_URI,
				new String[] { ContactsContract.Groups._ID, ContactsContract.Groups.SYSTEM_ID,
						ContactsContract.Groups.TITLE, ContactsContract.Groups.SUMMARY_COUNT },
				ContactsContract.Groups.DELETED + " = 0", null, null);
	}

	/**
	 * Every phone number of the contacts, by name, as LogUtils.fromCursor reads it.
	 */
	public static Cursor queryContactPhones() {
		// One row per phone, so a contact with three numbers gives three rows, sorted by name.
		return query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.LABEL },
				null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
	}

	/**
	 * Applied to every screen as it comes to the front.
	 */
	public static void onResume(Activity activity) {
		// Read on every resume, so a fullscreen setting changed on one screen applies to the
		// others when they return.
		setFullscreen(activity, AppSettings.isFullscreen());
	}

	public static void setFullscreen(Activity activity, boolean fullscreen) {
		if (fullscreen)
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static boolean isBetaExpired() {
		// Always false while BETA_EXPIRY_TIME is 0.
		return BETA_EXPIRY_TIME != 0L && System.currentTimeMillis() > BETA_EXPIRY_TIME;
	}

	private static ContentResolver resolver() {
		return BackgroundExecutor.getContentResolver();
	}

	/**
	 * A failed query is logged and gives null.
	 */
	private static Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		try {
			// Catches every exception, for example a missing read permission, so callers see null
			// rather than a throw.
			return resolver().query(uri, projection, selection, args, order);
		} catch (Exception e) {
			AppLog.error("NumberUtils2.query()", e);
			return null;
		}
	}

	/**
	 * Newest first.
	 */
	public static final class EntryComparator implements Comparator<HistoryEntry> {
		public static final Comparator<HistoryEntry> INSTANCE = new EntryComparator();

		@Override
		public int compare(HistoryEntry a, HistoryEntry b) {
			// Compares instead of subtracting, so a long difference never has to fit an int; e.g.
			// 2000 against 1000 gives -1, putting 2000 first.
			return a.timestamp == b.timestamp ? 0 : (a.timestamp < b.timestamp ? 1 : -1);
		}
	}

	public static final class Comparators {
		/**
		 * By display name, ignoring case; entries without one last.
		 */
		public static final Comparator<HistoryEntry> byName = new Comparator<HistoryEntry>() {
			@Override
			public int compare(HistoryEntry a, HistoryEntry b) {
				if (a.displayName == null || b.displayName == null)
					return a.displayName == null ? (b.displayName == null ? 0 : 1) : -1;
				return a.displayName.compareToIgnoreCase(b.displayName);
			}
		};
	}
}
