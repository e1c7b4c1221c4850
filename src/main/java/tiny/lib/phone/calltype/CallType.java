/*
 * Enumerates call and message kinds, each carrying an int code, and maps a code back to its
 * constant by linear scan.
 */
package tiny.lib.phone.calltype;

public enum CallType {
    Unknown(0),
    Incoming(1),
    Outgoing(2),
    Missed(3),
    Active(4),
    Draft(5),
    Failed(6),
    Queued(7);

    public final int code;

    private CallType(final int code) {
        this.code = code;
    }

    /**
     * Unknown codes give Unknown.
     */
    public static CallType fromCode(final int code) {
        // Scans every constant in declaration order, so an unmatched code such as 9 falls through
        // to Unknown.
        for (final CallType t : values()) {
            if (t.code == code)
                return t;
        }
        return Unknown;
    }
}
