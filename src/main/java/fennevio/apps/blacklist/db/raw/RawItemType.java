/*
 * Maps stored integer codes to the two record kinds, call and SMS, and converts a ReasonType into
 * the matching kind.
 */
package fennevio.apps.blacklist.db.raw;

import fennevio.apps.blacklist.actions.ReasonType;

public enum RawItemType {
    Call(0),
    Sms(1);
    
    public final int value;
    
    private RawItemType(final int val) {
        this.value = val;
    }
    
    /**
     * Scans every constant for a matching code; any code other than 0 or 1 falls back to Call, so
     * an unknown stored value reads as a call.
     */
    public static RawItemType getValue(final int value) {
        for (final RawItemType v : values()) {
            if (value == v.value)
                return v;
        }
        return Call;
    }
    
    public static RawItemType fromItemKind(final ReasonType itemKind) {
        switch (itemKind) {
            case Call:
                return Call;
            case Sms:
                return Sms;
        }
        // Reached for any ReasonType other than Call or Sms, which also maps to Call.
        return Call;
    }
}
