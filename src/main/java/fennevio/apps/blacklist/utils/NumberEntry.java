/*
 * Holds one list entry (number, display name, note, count, type and flag) and derives the
 * lowercase key used to match entries. A present number becomes the key. Otherwise the display
 * name is used, cut to its last AppSettings.getMatchDigits() characters when it looks like a phone
 * number. normalizeNumber applies the same name rule to a bare string.
 */
package fennevio.apps.blacklist.utils;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.db.raw.EntryType;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.phone.contacts.NumberUtils;

public class NumberEntry {
	public String number;
	public String displayName;
	public String note;
	public int count;
	public EntryType type = EntryType.Number;
	public boolean flagged = false;


	public NumberEntry() {
	}


	public NumberEntry(String number, String displayName) {
		this(number, displayName, null, 0);
	}


	public NumberEntry(String number, String displayName, String note) {
		this(number, displayName, note, 0);
	}


	public NumberEntry(String number, String displayName, String note, int count) {
		this(number, displayName, note, count, EntryType.Number);
	}


	public NumberEntry(String number, String displayName, String note, int count, EntryType type) {
		this.number = number;
		this.displayName = displayName;
		this.note = note;
		this.count = count;
		this.type = type;
	}


	/**
	 * Example with 7 match digits: a display name of "+15551234567" (12 chars) gives "1234567". If
	 * both number and name are empty, the result is null.
	 */
	public String getMatchKey() {
		String key = null;

		// A stored number is only trimmed and lowercased; it is not cut to the match digits.
		if (!StringUtils.isEmpty(number))
			key = number.trim().toLowerCase();

		else if (!StringUtils.isEmpty(displayName)) {
			if (!NumberUtils.isPhoneNumber(displayName))
				key = displayName.toLowerCase();
			else {
				int l = displayName.length();
				int mc = AppSettings.getMatchDigits();
				key = (l > mc) ? displayName.substring(l - mc, l) : displayName;
			}
		}

		return key;
	}


	public static String normalizeNumber(String number) {
		String matchKey = null;

		// Empty input leaves the key null; unlike getMatchKey, the input is not trimmed first.
		if (StringUtils.isEmpty(number));
		else if (!NumberUtils.isPhoneNumber(number))
			matchKey = number.toLowerCase();
		else {
			int l = number.length();
			int mc = AppSettings.getMatchDigits();
			matchKey = (l > mc) ? number.substring(l - mc, l) : number;
		}

		return matchKey;
	}


	@Override
	public String toString() {
		return displayName;
	}
}
