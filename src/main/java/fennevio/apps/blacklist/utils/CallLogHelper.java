/*
 * Maps raw integer type codes from SMS and call-log rows to CallType values, and keeps the content
 * URIs for both sources along with a resolver taken from the application context.
 */
package fennevio.apps.blacklist.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.CallLog;

import java.util.HashMap;

import tiny.lib.phone.calltype.CallType;

public class CallLogHelper {
	public static final Uri SMS_URI = Uri.parse("content://sms");
	public static final Uri CALL_LOG_URI = CallLog.Calls.CONTENT_URI;

	private ContentResolver resolver;
	private HashMap<String, Long> cache = new HashMap<String, Long>();


	public CallLogHelper(Context context) {
		this.resolver = context.getApplicationContext().getContentResolver();
	}


	/**
	 * Only code 2 gives Outgoing; every other code, including unknown ones, falls to Incoming.
	 */
	public static CallType toSmsBoxType(int smsType) {
		CallType ct;
		switch (smsType) {
			case 2:
				ct = CallType.Outgoing;
				break;

			default:
				ct = CallType.Incoming;
				break;
		}

		return ct;
	}


	/**
	 * Code 1 gives Incoming and 2 gives Outgoing; any other value, such as 3, yields Missed.
	 */
	public static CallType toCallLogType(int c) {
		CallType ct;
		switch (c) {
			case 1:
				ct = CallType.Incoming;
				break;

			case 2:
				ct = CallType.Outgoing;
				break;

			default:
				ct = CallType.Missed;
				break;
		}

		return ct;
	}
}
