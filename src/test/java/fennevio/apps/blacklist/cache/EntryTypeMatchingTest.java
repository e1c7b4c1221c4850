/*
 * Checks which of four fixed callers each entry type matches. Each check saves one entry of the
 * given type and number in a new list, then calls Entry.matches with one Reason per caller. The
 * answers are joined into a string of 1s and 0s, so each assertion covers all four callers at
 * once. The call-log types are checked against a missed call that is first written into the
 * phone's call log.
 */
package fennevio.apps.blacklist.cache;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.provider.CallLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.actions.Reason;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.EntryType;
import fennevio.apps.blacklist.phone.StartedServices;
import tiny.lib.phone.calls.CallEvent;

/** Which callers an entry of each type matches. */
@RunWith(RobolectricTestRunner.class)
public class EntryTypeMatchingTest {
    /**
     * The i-th character of the string that matched returns belongs to the i-th caller here, so
     * the order must not change.
     */
    private static final String[] CALLERS = { "+4915112345678", "-1", "-2", "Bank" };

    /** The callers, in CALLERS order, that an entry matches: 1 where it matches, else 0. */
    private static String matched(EntryType type, String number, boolean inContacts, String... groups) {
        // Every call adds a new list to the shared database instance, so entries from earlier
        // checks sit in other lists.
        EntryList list = BlacklistDb.getInstance().entryLists.create();
        Entry entry = list.create();
        entry.entry.type = type;
        entry.entry.number = number;
        entry.entry.save();
        StringBuilder result = new StringBuilder();
        for (String caller : CALLERS)
            result.append(entry.matches(new Reason(null, caller, CallEvent.fromNumber(caller), null, inContacts, groups, true)) ? 1 : 0);
        return result.toString();
    }

    @Test
    public void eachTypeMatchesItsCallers() {
        // AppSettings is initialised with the application before any entry is matched.
        AppSettings.init(RuntimeEnvironment.getApplication());
        // An entry written in national form with a space still matches the first caller, who is
        // given in international form, and no one else.
        assertEquals("1000", matched(EntryType.Number, "0151 12345678", false));
        assertEquals("1000", matched(EntryType.Wildcard, "+49151*", false));
        assertEquals("0100", matched(EntryType.Unknown, "Unknown", false));
        assertEquals("0010", matched(EntryType.Restricted, "Restricted", false));
        assertEquals("0001", matched(EntryType.NumberLike, "Number-like", false));
        assertEquals("1111", matched(EntryType.Everyone, "Everyone", false));
        // InPeoples follows only the inContacts flag, so it matches all four callers or none, as
        // the next assertion shows.
        assertEquals("1111", matched(EntryType.InPeoples, "Contacts", true));
        assertEquals("0000", matched(EntryType.InPeoples, "Contacts", false));
        assertEquals("1111", matched(EntryType.NotInPeoples, "Not in contacts", false));
        // The group is found even though the entry says "Family" and the caller's group is
        // "family".
        assertEquals("1111", matched(EntryType.Group, "Family", false, "family"));
        assertEquals("0000", matched(EntryType.Group, "Family", false, "work"));
    }

    @Test
    public void callLogEntriesMatchCallersOfTheirKind() {
        // The StandInPhone is set up before the call-log row is inserted and before any entry is
        // matched.
        StartedServices.standInPhone();
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "+4915112345678");
        call.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        // Only the first caller has a missed call in the log, and there is no incoming call, so
        // InCallLogIncoming matches none.
        assertEquals("1000", matched(EntryType.InCallLogMissed, "Missed", false));
        assertEquals("0000", matched(EntryType.InCallLogIncoming, "Incoming", false));
    }
}
