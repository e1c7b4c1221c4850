/*
 * Builds call-log entries from cursor rows: fromCursor copies id, number, duration, date, read
 * flag, cached name and type into a fresh entry, and fromId opens a cursor by id, reads its first
 * row and closes it. The normalized number is computed lazily on first use and cached, and isEqual
 * compares it with a given number through NumberUtils.isSameNumber. getTypeCode turns the stored
 * CallType back into a call-log type constant.
 */
package tiny.lib.phone.log;

import android.database.Cursor;
import android.provider.CallLog;

import tiny.lib.log.AppLog;
import tiny.lib.phone.calltype.CallType;
import tiny.lib.phone.contacts.NumberUtils;
import tiny.lib.phone.utils.PhoneBookUtils;

public class CallLogEntry implements LogEntry {
    private int id;
    private long date;
    private long duration;
    private CallType side;
    private String number;
    private boolean isRead;
    private String normalizedNumber;
    private String cachedName;

    public static CallLogEntry fromCursor(Cursor cur) {
        if (cur != null && !cur.isClosed()) {
            CallLogEntry entry = new CallLogEntry();
            entry.id = cur.getInt(cur.getColumnIndexOrThrow(CallLog.Calls._ID));
            entry.number = cur.getString(cur.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
            entry.duration = cur.getLong(cur.getColumnIndexOrThrow(CallLog.Calls.DURATION));
            entry.date = cur.getLong(cur.getColumnIndexOrThrow(CallLog.Calls.DATE));
            final int isReadVal = cur.getInt(cur.getColumnIndexOrThrow(CallLog.Calls.IS_READ));
            // Any nonzero value counts as read, so 1 gives true and 0 gives false.
            entry.isRead = isReadVal != 0;

            // A missing or unreadable cached-name column is only logged; cachedName stays null and
            // the entry is still returned.
            try {
                entry.cachedName = cur.getString(cur.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME));
            }
            catch (Exception ex) {
                AppLog.error("CallLogEntry", "fromCallLogCursor(): failed to get cached name");
            }

            // figure out call type
            final int callType = cur.getInt(cur.getColumnIndexOrThrow(CallLog.Calls.TYPE));
            // Rejected, voicemail and unrecognized types all become Incoming, so an entry built
            // here never holds Unknown, Active, Draft, Failed or Queued.
            switch (callType) {
                case CallLog.Calls.INCOMING_TYPE:
                    entry.side = CallType.Incoming;
                    break;
                case CallLog.Calls.OUTGOING_TYPE:
                    entry.side = CallType.Outgoing;
                    break;
                case CallLog.Calls.MISSED_TYPE:
                    entry.side = CallType.Missed;
                    break;
                case CallLog.Calls.REJECTED_TYPE:
                case CallLog.Calls.VOICEMAIL_TYPE:
                    entry.side = CallType.Incoming;
                    break;
                default:
                    AppLog.info("Unknown call event side '%s'!", callType);
                    entry.side = CallType.Incoming;
                    break;
            }

            return entry;
        }

        // Returned when the cursor is null or already closed.
        return null;
    }

    /**
     * Gives null when no cursor comes back or it has no rows; otherwise the entry is built from
     * the first row only.
     */
    public static CallLogEntry fromId(int id) {
        CallLogEntry en = null;
        Cursor cur = PhoneBookUtils.getCallLogCursorById(id);

        if (cur != null) {
            if (cur.moveToFirst()) {
                en = fromCursor(cur);
            }

            // The cursor is closed whether or not a row was read, after fromCursor has copied all
            // values out of it.
            cur.close();
        }

        return en;
    }

    @Override
    public String toString() {
        return String.format("{%s:%s {id: %s, number: %s, side: %s, duration: %s}}",
                "CallLogEntry",
                hashCode(),
                this.id,
                this.number,
                this.side,
                this.duration);
    }

    /**
     * Package-private, so code outside this package obtains entries through fromCursor or fromId.
     */
    CallLogEntry() {

    }

    public long getDate() {
        return date;
    }

    @Override
    public boolean isEqual(String number) {
        // A null argument returns false without calling isSameNumber; only the stored side is
        // normalized, the argument is passed as given.
        return number != null && NumberUtils.isSameNumber(this.getNormalizedNumber(), number);
    }

    @Override
    public int getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getNormalizedNumber() {
        // Normalization runs once; a null result leaves the field null, so it is recomputed on the
        // next call.
        if (normalizedNumber == null) {
            normalizedNumber = NumberUtils.normalize(number);
        }

        return normalizedNumber;
    }

    public int getTypeCode() {
        // Only Incoming, Outgoing and Missed have their own constant; a row read as rejected or
        // voicemail comes back as INCOMING_TYPE, so the original type is not preserved. A null
        // side throws NullPointerException here.
        switch (side) {
            case Incoming:
                return CallLog.Calls.INCOMING_TYPE;
            case Outgoing:
                return CallLog.Calls.OUTGOING_TYPE;
            case Missed:
                return CallLog.Calls.MISSED_TYPE;
            default:
                return CallLog.Calls.INCOMING_TYPE;
        }
    }

    public String getCachedName() {
        return cachedName;
    }
}
