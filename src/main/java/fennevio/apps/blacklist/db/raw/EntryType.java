/*
 * Names the kinds of match a list entry can make, each paired with the integer code stored in the
 * database. fromCode maps a stored code back to its type, and fromNumber maps the special caller
 * strings to their types.
 */
package fennevio.apps.blacklist.db.raw;

/**
 * What an entry of a list matches. The code is what is stored.
 */
public enum EntryType {
    Number(0),
    Group(1),
    InPeoples(2),
    NotInPeoples(3),
    Unknown(4),
    Restricted(5),
    Everyone(6),
    Wildcard(7),
    /**
     * Codes 8 and 9 are not assigned, so fromCode maps them to Number, as it does any other
     * unknown code.
     */
    NumberLike(10),
    InCallLogIncoming(11),
    InCallLogOutgoing(12),
    InCallLogMissed(13);

    public final int code;

    private EntryType(final int code) {
        this.code = code;
    }

    /**
     * Unknown codes fall back to Number.
     */
    public static EntryType fromCode(final int code) {
        for (final EntryType t : values()) {
            if (t.code == code)
                return t;
        }
        return Number;
    }

    /**
     * "-1" is an unknown caller, "-2" a restricted one, anything else a number.
     */
    public static EntryType fromNumber(final String number) {
        if ("-1".equals(number))
            return Unknown;
        if ("-2".equals(number))
            return Restricted;
        return Number;
    }
}
