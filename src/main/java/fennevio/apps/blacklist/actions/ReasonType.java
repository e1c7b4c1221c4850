/*
 * Lists the two kinds of event a reason can describe, each with an integer code and a label string
 * resource. fromCode maps a code back and falls back to Call for any unknown code.
 */
package fennevio.apps.blacklist.actions;

import fennevio.apps.blacklist.R;

public enum ReasonType {
    Call(0, R.string.call),
    Sms(1, R.string.sms);

    public final int code;
    public final int labelRes;

    private ReasonType(int code, int labelRes) {
        this.code = code;
        this.labelRes = labelRes;
    }

    public int getCode() {
        return code;
    }

    public static ReasonType fromCode(int code) {
        for (ReasonType t : ReasonType.values())
            if (code == t.code)
                return t;

        return ReasonType.Call;
    }
}
