package fennevio.apps.blacklist.phone;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.ui.spinner.SpinnerItem;

/**
 * Codes match ordinals here, but storage should still go through value and fromValue.
 */
public enum SmsBlockMode implements SpinnerItem {
    None(0,
            R.string.sms_block_none, R.string.sms_block_none_desc),
    Block(1,
            R.string.sms_block_block, R.string.sms_block_block_desc),
    Allow(2,
            R.string.sms_block_allow, R.string.sms_block_allow_desc);
    
    public final int value;
    public final int titleResId;
    public final int descResId;
    
    private SmsBlockMode(final int value, final int titleResId, final int descResId) {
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
     * Block is the only blocking mode.
     */
    public boolean isBlocking() {
        return this.value != Allow.value && this.value != None.value;
    }
    
    /**
     * Unknown values decode to None, so nothing is blocked.
     */
    public static SmsBlockMode fromValue(final int value) {
        for (final SmsBlockMode mode : SmsBlockMode.values())
            if (value == mode.value)
                return mode;
        
        return SmsBlockMode.None;
    }
}
