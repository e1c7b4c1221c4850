/*
 * Wraps Android content-provider queries for the call log, SMS, MMS, MMS parts, conversation
 * threads and canonical addresses, each returning a Cursor from BackgroundExecutor's content
 * resolver. Every query method catches any exception, logs it through AppLog and returns null, so
 * callers must null-check the result and close any cursor they receive. The two list factories
 * give CursorLists an ObjectFactory whose newCursor calls one of the query methods and which
 * builds entries either from a cursor row or from an id. Providers holds the URIs and patterns
 * these queries use.
 */
package tiny.lib.phone.utils;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CallLog;

import java.util.regex.Pattern;

import tiny.lib.log.AppLog;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.phone.log.CallLogEntry;
import tiny.lib.phone.log.LogEntry;
import tiny.lib.phone.log.SmsLogEntry;
import tiny.lib.sorm.cursor.CloseableList;
import tiny.lib.sorm.cursor.CursorLists;
import tiny.lib.sorm.cursor.ObjectFactory;

public class PhoneBookUtils
{
	public static Cursor getCanonicalAddressCursor(int recipientId)
	{
		Cursor c = null;

		try
		{
			// The plural canonical-addresses URI is tried first; if it throws, the catch retries
			// the singular URI with the same selection, and a second failure is logged and leaves
			// c null.
			c = BackgroundExecutor.getContentResolver().query(Providers.CanonicalAddresses.CANONICAL_ADDRESSES_URI, null, "_id = ?", new String[] { Integer.toString(recipientId) }, null);
		}
		catch (Exception e)
		{
			// Fall back to the singular canonical-address URI
			try
			{
				c = BackgroundExecutor.getContentResolver().query(Providers.CanonicalAddresses.CANONICAL_ADDRESS_URI, null, "_id = ?", new String[] { Integer.toString(recipientId) }, null);
			}
			catch (Exception e1)
			{
				AppLog.error("PhoneBookUtils.getCanonicalAddressCursor()", e1);
			}
		}

		return c;
	}

	public static Cursor getMmsLogCursor(int messageId)
	{
		Cursor c = null;

		try
		{
			c = BackgroundExecutor.getContentResolver().query(Providers.Mms.CONTENT_URI, null, "_id= ?", StringUtils.toStringArray(messageId), null);
		}
		catch (Exception e)
		{
			AppLog.error("PhoneBookUtils.getMmsLogCursor()", e);
		}

		return c;
	}

	public static Cursor getMmsPartsCursor(int messageId)
	{
		Cursor c = null;

		try
		{
			// Parts sit under the MMS URI's "part" path and are matched on their "mid" column, so
			// this returns the parts of one message rather than the message row itself.
			c = BackgroundExecutor.getContentResolver().query(Uri.withAppendedPath(Providers.Mms.CONTENT_URI, "part"), null, "mid = ?", new String[] { Integer.toString(messageId) }, null);
		}
		catch (Exception e)
		{
			AppLog.error("PhoneBookUtils.getMmsPartsCursor()", e);
		}

		return c;
	}

	public static Cursor getThreadsCursor(int threadId)
	{
		Cursor c = null;

		try
		{
			// Threads are matched by _id against the conversations URI, whose simple=true query
			// parameter is passed to the provider as part of the parsed URI.
			c = BackgroundExecutor.getContentResolver().query(Uri.parse("content://mms-sms/conversations?simple=true"), null, "_id = ?", new String[] { Integer.toString(threadId) }, null);
		}
		catch (Exception e)
		{
			AppLog.error("PhoneBookUtils.getThreadsCursor()", e);
		}

		return c;
	}

	public static Cursor getCallLogCursorById(int callId)
	{
		// No sort order is given; the id string fills the single placeholder in "_id = ?".
		return getCallLogCursor(null, "_id = ?", Integer.toString(callId));
	}

	public static Cursor getCallLogCursor()
	{
		// With no varargs, fields is an empty array, so the whole call log is queried with no
		// selection and no sort order.
		return getCallLogCursor(null, null);
	}

	public static Cursor getCallLogCursor(String orderBy, String where, String... fields)
	{
		Cursor c = null;

		try
		{
			// Projection is null, so every column is returned; where and fields go straight to the
			// resolver, so the count of fields must match the "?" placeholders in where.
			c = BackgroundExecutor.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, where, fields, orderBy);
		}
		catch (Exception e)
		{
			AppLog.error("PhoneBookUtils.getCallLogCursor()", e);
		}

		return c;
	}

	/**
	 * Creates new list
	 */
	public static <T extends LogEntry> CloseableList<T> createCallLogList()
	{
		// The unchecked casts assume T is CallLogEntry or one of its supertypes; binding T to
		// another LogEntry subtype fails with ClassCastException at the caller. Rows come from the
		// full, unsorted call log, and ids come from LogEntry.getId.
		return CursorLists.createCachedList(new ObjectFactory<T>()
		{
			@Override
			@SuppressWarnings("unchecked")
			public T fromId(int id)
			{
				return (T) CallLogEntry.fromId(id);
			}

			@Override
			public T newInstance(Cursor c)
			{
				return (T) CallLogEntry.fromCursor(c);
			}

			@Override
			public int getId(T e)
			{
				return e.getId();
			}

			@Override
			public Cursor newCursor()
			{
				return getCallLogCursor();
			}
		});
	}

	public static Cursor getMmsLogCursor()
	{
		Cursor c = null;

		try
		{
			// Unlike the overload taking an id, this has no selection, so every MMS row is
			// returned in the provider's default order.
			c = BackgroundExecutor.getContentResolver().query(Providers.Mms.CONTENT_URI, null, null, null, null);
		}
		catch (Exception e)
		{
			AppLog.error("PhoneBookUtils.getMmsLogCursor()", e);
		}

		return c;
	}

	public static Cursor getSmsLogCursor()
	{
		Cursor c = null;

		try
		{
			c = BackgroundExecutor.getContentResolver().query(Providers.Sms.CONTENT_URI, null, null, null, null);
		}
		catch (Exception e)
		{
			AppLog.error("PhoneBookUtils.getSmsLogCursor()", e);
		}

		return c;
	}

	public static Cursor getSmsLogCursor(int messageId)
	{
		Cursor c = null;

		try
		{
			// Results are ordered by the "date" column, while the no-argument overload leaves the
			// order to the provider.
			c = BackgroundExecutor.getContentResolver().query(Providers.Sms.CONTENT_URI, null, "_id = ?", new String[] { Integer.toString(messageId) }, "date");
		}
		catch (Exception e)
		{
			AppLog.error("PhoneBookUtils.getSmsLogCursor()", e);
		}

		return c;
	}

	/**
	 * Groups the content URIs and regex patterns used by the queries above; the two column
	 * interfaces add nothing beyond the BaseColumns constants.
	 */
	public static final class Providers
	{
		/**
		 * SMS content provider.
		 */
		public static final class Sms implements BaseColumns
		{
			public static final Uri CONTENT_URI = Uri.parse("content://sms");
		}

		/**
		 * MMS content provider.
		 */
		public static final class Mms implements MmsColumns
		{
			public static final Uri CONTENT_URI = Uri.parse("content://mms");
			public static final Uri REPORT_REQUEST_URI = Uri.withAppendedPath(Mms.CONTENT_URI, "report-request");
			public static final Uri REPORT_STATUS_URI = Uri.withAppendedPath(Mms.CONTENT_URI, "report-status");

			/**
			 * Matches a display name (either quoted or a run with no angle brackets or quotes)
			 * followed by an address in angle brackets: for "\"Bob\" <+15550100>", group 1 is
			 * "\"Bob\"" including the quotes and group 2 is +15550100.
			 */
			public static final Pattern NAME_ADDR_PATTERN = Pattern.compile("\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");
			/**
			 * Trims surrounding whitespace and one pair of quotes, so group 1 of " \"Bob\" " is
			 * Bob.
			 */
			public static final Pattern QUOTED_STRING_PATTERN = Pattern.compile("\\s*\"([^\"]*)\"\\s*");
		}

		public static final class CanonicalAddresses implements CanonicalAddressColumns
		{
			/**
			 * These URIs are private, so only the outer class's getCanonicalAddressCursor reads
			 * them, and it tries this one before the singular form.
			 */
			private static Uri CANONICAL_ADDRESSES_URI = Uri.parse("content://mms-sms/canonical-addresses");
			private static Uri CANONICAL_ADDRESS_URI = Uri.parse("content://mms-sms/canonical-address");
		}

		public interface CanonicalAddressColumns extends BaseColumns
		{

		}

		public interface MmsColumns extends BaseColumns
		{

		}
	}

	/**
	 * Creates new list
	 */
	public static <T extends LogEntry> CloseableList<T> createSmsLogList()
	{
		// Has the same shape as createCallLogList, but ids resolve through
		// SmsLogEntry.fromMessageId and rows come from the full SMS log cursor.
		return CursorLists.createCachedList(new ObjectFactory<T>()
		{
			@Override
			@SuppressWarnings("unchecked")
			public T fromId(int id)
			{
				return (T) SmsLogEntry.fromMessageId(id);
			}

			@Override
			public T newInstance(Cursor c)
			{
				return (T) SmsLogEntry.fromCursor(c);
			}

			@Override
			public int getId(T e)
			{
				return e.getId();
			}

			@Override
			public Cursor newCursor()
			{
				return getSmsLogCursor();
			}
		});
	}
}
