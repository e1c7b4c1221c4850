/*
 * Lists the ways an incoming call can be handled, each with a stored int value and title and
 * description string resources. Through SpinnerItem, a spinner shows the title and description and
 * uses the value as the item id. The values are not contiguous (7 to 9 are unused, Offline is 10,
 * Allow is 255). Stored data must therefore go through fromValue rather than ordinal.
 */
package fennevio.apps.blacklist.phone;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.ui.spinner.SpinnerItem;

public enum CallBlockMode implements SpinnerItem {
    None(0,
            R.string.call_block_none, R.string.call_block_none_desc),
    Hangup(1,
            R.string.call_block_reject, R.string.call_block_reject_desc),
    Ignore(2,
            R.string.call_block_ignore, R.string.call_block_ignore_desc),
    AnswerAndHangupShort(3,
            R.string.call_block_answer_and_hangup_short, R.string.call_block_answer_and_hangup_short_desc),
    AnswerAndHangupMedium(4,
            R.string.call_block_answer_and_hangup_medium, R.string.call_block_answer_and_hangup_medium_desc),
    AnswerAndHangupLong(5,
            R.string.call_block_answer_and_hangup_long, R.string.call_block_answer_and_hangup_long_desc),
    AnswerAndHold(6,
            R.string.call_block_answer_and_hold, R.string.call_block_answer_and_hold_desc),
    Offline(10,
            R.string.call_block_offline, R.string.call_block_offline_desc),
    Allow(255,
            R.string.call_block_allow, R.string.call_block_allow_desc);
    
    public final int value;
    public final int titleResId;
    public final int descResId;
    
    private CallBlockMode(final int value, final int titleResId, final int descResId) {
        this.value = value;
        this.titleResId = titleResId;
        this.descResId = descResId;
    }
    
    @Override
    public int getId() {
        return this.value;
    }
    
    @Override
    public int getLabel() {
        return this.titleResId;
    }
    
    @Override
    public int getDescription() {
        return this.descResId;
    }
    
    /**
     * Every mode except None and Allow counts as blocking, so Offline and each answer-and-hangup
     * variant block the call.
     */
    public boolean isBlocking() {
        return this.value != Allow.value && this.value != None.value;
    }
    
    /**
     * Linear search over all constants. A value no constant carries, such as 7, yields None, which
     * isBlocking treats as not blocking.
     */
    public static CallBlockMode fromValue(final int value) {
        for (final CallBlockMode mode : CallBlockMode.values())
            if (value == mode.value)
                return mode;
        
        return CallBlockMode.None;
    }
}
