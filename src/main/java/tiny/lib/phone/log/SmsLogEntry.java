/*
 * Builds SMS entries from message cursor rows, mapping the message type to a CallType and, when
 * the address column is empty, resolving recipients through the message thread. fromMessageId
 * opens a cursor for one message, reads its first row and closes it. If the thread yields more
 * than one canonical address they are kept as a recipients list, isEqual then matches against any
 * of them, and getAddress returns the first. The normalized address is computed lazily and cached.
 */
package tiny.lib.phone.log;

import android.database.Cursor;
import android.provider.Telephony;

import java.util.ArrayList;

import tiny.lib.log.AppLog;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.phone.calltype.CallType;
import tiny.lib.phone.contacts.NumberMatchable;
import tiny.lib.phone.contacts.NumberUtils;
import tiny.lib.phone.utils.PhoneBookUtils;

public class SmsLogEntry implements LogEntry, NumberMatchable {
    /**
     * Non-null only when the thread lookup found two or more addresses; each element is already
     * normalized.
     */
    private ArrayList<String> recipients;

    private int id;
    private CallType side;
    private int threadId;
    private String address;
    private String normalizedAddress;
    private long date;
    private long dateSent; // same value as normal date if the column is not present
    private boolean read;
    private String subject;
    private String body;
    private int status;

    SmsLogEntry() {
    }

    public static SmsLogEntry fromMessageId(int msgId) {
        SmsLogEntry en = null;
        final Cursor cur = PhoneBookUtils.getSmsLogCursor(msgId);

        // Null is returned when no cursor comes back or it has no rows; the cursor is closed in
        // both cases.
        if (cur != null) {
            if (cur.moveToFirst()) {
                en = fromCursor(cur);
            }

            cur.close();
        }

        return en;
    }

    public static SmsLogEntry fromCursor(Cursor cur) {
        if (cur != null && !cur.isClosed()) {
            SmsLogEntry entry = new SmsLogEntry();
            entry.address = cur.getString(cur.getColumnIndexOrThrow(Telephony.Sms.ADDRESS));
            entry.date = cur.getLong(cur.getColumnIndexOrThrow(Telephony.Sms.DATE));
            entry.read = cur.getInt(cur.getColumnIndexOrThrow(Telephony.Sms.READ)) != 0;
            // The date_sent column is optional; getColumnIndex gives -1 when it is absent, and the
            // sent date then copies the received date.
            int columnIndex = cur.getColumnIndex("date_sent");

            if (columnIndex >= 0) {
                entry.dateSent = cur.getLong(columnIndex);
            }
            else {
                entry.dateSent = entry.date;
            }

            final int messageType = cur.getInt(cur.getColumnIndexOrThrow(Telephony.Sms.TYPE));
            // The thread id is read here because the recipient lookup below needs it when the
            // address is empty.
            entry.threadId = cur.getInt(cur.getColumnIndexOrThrow(Telephony.Sms.THREAD_ID));
            // Sent and outbox both map to Outgoing, and unrecognized types fall back to Incoming,
            // so Unknown, Missed and Active are never produced.
            switch (messageType) {
                case Telephony.Sms.MESSAGE_TYPE_INBOX:
                    entry.side = CallType.Incoming;
                    break;
                case Telephony.Sms.MESSAGE_TYPE_SENT:
                case Telephony.Sms.MESSAGE_TYPE_OUTBOX:
                    entry.side = CallType.Outgoing;
                    break;
                case Telephony.Sms.MESSAGE_TYPE_DRAFT:
                    entry.side = CallType.Draft;
                    break;
                case Telephony.Sms.MESSAGE_TYPE_FAILED:
                    entry.side = CallType.Failed;
                    break;
                case Telephony.Sms.MESSAGE_TYPE_QUEUED:
                    entry.side = CallType.Queued;
                    break;
                default:
                    entry.side = CallType.Incoming;
            }

            // The thread row holds space-separated canonical address ids; each id is looked up,
            // its address normalized and collected.
            if (StringUtils.isEmpty(entry.address)) {
                try {
                    final Cursor threadCur = PhoneBookUtils.getThreadsCursor(entry.threadId);
                    final ArrayList<String> entries = new ArrayList<>();

                    if (threadCur != null) {
                        if (threadCur.moveToFirst()) {
                            final String recipient_ids = threadCur.getString(threadCur.getColumnIndexOrThrow("recipient_ids"));
                            // For example "12 15" yields two ids and so two canonical-address
                            // lookups.
                            final String[] ids = StringUtils.split(" ", recipient_ids);

                            for (String recId : ids) {
                                Cursor recCur = null;

                                try {
                                    // A non-numeric id or a failed lookup is logged for that id
                                    // only; the remaining ids are still tried, and finally closes
                                    // each recipient cursor.
                                    recCur = PhoneBookUtils.getCanonicalAddressCursor(Integer.parseInt(recId));
                                    if (recCur != null) {
                                        if (recCur.moveToFirst()) {
                                            final String rawAddress = recCur.getString(recCur.getColumnIndexOrThrow("address"));

                                            entries.add(NumberUtils.normalize(rawAddress));
                                        }
                                    }
                                }
                                catch (Exception ex) {
                                    AppLog.debug("SmsLogEntry", "getCanonicalAddress()", ex);
                                }
                                finally {
                                    if (recCur != null) {
                                        recCur.close();
                                    }
                                }
                            }

                        }
                        threadCur.close();
                    }

                    // Two or more addresses go to recipients and address keeps its empty cursor
                    // value; exactly one replaces address with it; none sets address to null.
                    if (entries.size() > 1) {
                        entry.recipients = entries;
                    }
                    else {
                        entry.address = !entries.isEmpty() ? entries.get(0) : null;
                    }
                }
                catch (Exception ex) {
                    // Any failure in the thread lookup is only logged, leaving the entry with what
                    // was read from the cursor.
                    AppLog.debug("SmsLogEntryfromCursor", ex);
                }
            }

            // These columns are read after the lookup; getColumnIndexOrThrow throws when a column
            // is missing, and that exception leaves the method.
            entry.id = cur.getInt(cur.getColumnIndexOrThrow(Telephony.Sms._ID));
            entry.body = cur.getString(cur.getColumnIndexOrThrow(Telephony.Sms.BODY));
            entry.status = cur.getInt(cur.getColumnIndexOrThrow(Telephony.Sms.STATUS));
            entry.subject = cur.getString(cur.getColumnIndexOrThrow(Telephony.Sms.SUBJECT));
            return entry;
        }

        return null;
    }

    @Override
    public String toString() {
        // The body is cut to its first 10 characters, so a 25-character body shows 10 and a
        // 4-character body shows all 4.
        return String.format("{%s:%s {id: %s, number: %s, side: %s, status: %s, body: %s}}",
                "SmsLogEntry",
                hashCode(),
                this.id,
                this.address,
                this.side,
                this.status,
                body != null ? body.substring(0, body.length() > 10 ? 10 : body.length()) : "null");
    }

    public long getDate() {
        return date;
    }

    public String getBody() {
        return body;
    }

    @Override
    public boolean isEqual(String number) {
        // With recipients, the first matching entry returns true; unlike the single-address
        // branch, a null number is not filtered before isSameNumber.
        if (recipients != null) {
            for (String rec : recipients) {
                if (NumberUtils.isSameNumber(rec, number)) {
                    return true;
                }
            }

            return false;
        }

        return number != null && NumberUtils.isSameNumber(getNormalizedAddress(), number);
    }

    @Override
    public int getId() {
        return id;
    }

    public String getAddress() {
        // With several recipients, the first one stands for the whole message.
        return recipients != null ? recipients.get(0) : address;
    }

    public String getNormalizedAddress() {
        // The cache is filled on first call; with recipients the first one, already normalized, is
        // normalized again.
        if (normalizedAddress == null) {
            normalizedAddress = NumberUtils.normalize(this.getAddress());
        }

        return normalizedAddress;
    }

    public int getTypeCode() {
        // Only Incoming maps to the inbox constant; Outgoing, Draft, Failed and Queued all give
        // the sent constant, so those kinds do not survive the round trip.
        switch (side) {
            case Incoming:
                return Telephony.Sms.MESSAGE_TYPE_INBOX;
            default:
                return Telephony.Sms.MESSAGE_TYPE_SENT;
        }
    }
}
