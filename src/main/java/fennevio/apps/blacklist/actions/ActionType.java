/*
 * Lists the action kinds, each with the numeric code used to store and register it and its title
 * and description string resources, and exposes them as spinner items. values() follows
 * declaration order, not code order.
 */
package fennevio.apps.blacklist.actions;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.ui.spinner.SpinnerItem;

public enum ActionType implements SpinnerItem {
    Block(1, R.string.action_type_block, R.string.action_type_block_desc),
    PrivateConversation(6, R.string.action_type_private_conversation,
        R.string.action_type_private_conversation_desc),
    Notification(3, R.string.action_type_notification, R.string.action_type_notification_desc),
    Vibrate(5, R.string.action_type_vibrate, R.string.action_type_vibrate_desc),
    LEDNotification(7, R.string.action_type_led_notification,
        R.string.action_type_led_notification_desc),
    Mute(8, R.string.action_type_mute, R.string.action_type_mute_desc),
    SendSms(4, R.string.action_type_send_sms, R.string.action_type_send_sms_desc),
    Chain(2, R.string.action_type_chain, R.string.action_type_chain_desc);

    /**
     * ActionRegistry and fromCode both key on this value, so each code must stay unique and
     * unchanged.
     */
    public final int typeCode;

    public final int titleRes;

    public final int descRes;

    ActionType(int typeCode, int titleRes, int descRes) {
        this.typeCode = typeCode;
        this.titleRes = titleRes;
        this.descRes = descRes;
    }

    /**
     * Linear scan of all constants; an unknown code such as 0 or 9 falls back to Block instead of
     * failing.
     */
    public static ActionType fromCode(int code) {
        for (ActionType at : values()) {
            if (code == at.typeCode) {
                return at;
            }
        }

        return ActionType.Block;
    }

    @Override
    public int getId() {
        return typeCode;
    }

    @Override
    public int getLabel() {
        return titleRes;
    }

    @Override
    public int getDescription() {
        return descRes;
    }
}
