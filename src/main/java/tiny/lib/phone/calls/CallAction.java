/*
 * Maps the actions the daemon can apply to a call onto the int codes carried in verdict intents,
 * and decodes those codes back.
 */
package tiny.lib.phone.calls;

/**
 * What the daemon does with a call; the codes are those of the app's call block modes.
 */
public enum CallAction {
    None(0),
    Hangup(1),
    Ignore(2),
    AnswerAndHangupShort(3),
    AnswerAndHangupMedium(4),
    AnswerAndHangupLong(5),
    AnswerAndHold(6),
    Offline(10),
    Allow(255);

    public final int value;

    private CallAction(final int value) {
        this.value = value;
    }

    /**
     * Unknown values decode to None.
     */
    public static CallAction fromValue(final int value) {
        // Linear search over the nine constants. The codes are distinct, so the first match is the
        // only one.
        for (final CallAction action : values())
            if (action.value == value)
                return action;

        return None;
    }
}
