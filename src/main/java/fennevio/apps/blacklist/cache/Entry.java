package fennevio.apps.blacklist.cache;

import android.provider.CallLog;

import fennevio.apps.blacklist.actions.Reason;
import fennevio.apps.blacklist.db.raw.RawEntry;
import fennevio.apps.blacklist.utils.NumberUtils2;
import fennevio.apps.blacklist.utils.WildcardUtils;
import tiny.lib.phone.contacts.NumberUtils;

/**
 * Represents one Entry in a EntryList
 */
public class Entry
{
	public final RawEntry entry;
	
	Entry(final RawEntry entry)
	{
		this.entry = entry;
	}
	
	public boolean matches(final Reason reason)
	{
		// Each handled type returns directly. Any other type reaches the exception below.
		switch (entry.type)
		{
			case Number:
				if (entry.numberNormalized == null)
					return false;
				
				// Number-like entries compare trailing characters. Other entries need the whole
				// string to match, ignoring case.
				if(entry.isNumberLike)
					return matchesSuffix(reason.matchDigits, reason.numberLowercase, entry.numberNormalized);
				else
					return equalsNullSafe(reason.numberLowercase, entry.numberNormalized);
				
			case InPeoples:
				return reason.inContacts;
				
			case NotInPeoples:
				return !reason.inContacts;
				
			case Restricted:
				return "-2".equals(reason.number);
				
			case Unknown:
				return "-1".equals(reason.number);
				
			case NumberLike:
				return ! NumberUtils.isPhoneNumber(reason.number);
				
			case InCallLogIncoming:
				return NumberUtils2.isInCallLog(reason.number, CallLog.Calls.INCOMING_TYPE);
				
			case InCallLogOutgoing:
				return NumberUtils2.isInCallLog(reason.number, CallLog.Calls.OUTGOING_TYPE);
				
			case InCallLogMissed:
				return NumberUtils2.isInCallLog(reason.number, CallLog.Calls.MISSED_TYPE);
				
			case Wildcard:
				if (entry.numberLowercase == null)
					return false;

				return WildcardUtils.matches(reason.numberLowercase, entry.numberLowercase);
				
			case Group:
				if (entry.numberLowercase == null)
					return false;
				
				// Group names are compared case-sensitively against the stored lowercase value.
				for(String group: reason.groups)
					if (entry.numberLowercase.equals(group))
						return true;
				
				return false;
				
			case Everyone:
				return true;
		}

		throw new RuntimeException("Unknown entry type for match: " + entry.type);
	}
	
	/**
	 * Compares two strings, ignoring case, treating two nulls as equal.
	 */
	public static boolean equalsNullSafe(String first, String second)
	{
		if(first == null && second == null)
			return true;
		
		if(first == null || second == null)
			return false;
		
		return first.equalsIgnoreCase(second);
	}

	/**
	 * Compares the last matchDigits characters of both numbers. If the
	 * shorter number has less than 7 characters, both must be equal.
	 *                             
	 * Example: Number a +49123456789, number b +11123456789 and
	 * matchDigits == 1 will return true.
	 */
	public static boolean matchesSuffix(int matchDigits, String numberA, String numberB)
	{
		if (numberA == null || numberB == null)
			return false;

		if (numberA.equals(numberB))
			return true;

		// Compares the last min(matchDigits, shorter length) characters. For example,
		// "+49123456789" and "0123456789" with 9 both end in "123456789" and match.
		int len = Math.min(numberA.length(), numberB.length());
		// Equal strings were already accepted above, so this branch is always false for a number
		// shorter than 7.
		if (len < 7)
			return numberA.equals(numberB);
		else
			if (len > matchDigits)
				len = matchDigits;

		return numberA.substring(numberA.length() - len).equals(
			numberB.substring(numberB.length() - len));
	}
	
	/**
	 * Compares the given number with the number of the reason, by suffix if
	 * the given number is numeric, else ignoring case.
	 */
	public static boolean matchesNumber(String number, final Reason reason)
	{
		// Numeric input is normalized and compared by suffix. Other input is normalized and
		// compared whole, ignoring case.
		if(NumberUtils.isPhoneNumber(number))
			return matchesSuffix(reason.matchDigits, NumberUtils.normalize(reason.numberLowercase), NumberUtils.normalize(number));
		else
			return equalsNullSafe(reason.numberLowercase, NumberUtils.normalize(number));
	}
}
