/*
 * Maps a row of notification_settings: a name plus an icon, ticker, title and message for each of
 * calls and SMS. hasNotificationAction asks BlacklistDb whether any Notification chain item refers
 * to this row.
 */
package fennevio.apps.blacklist.db.raw;

import fennevio.apps.blacklist.actions.ActionType;
import fennevio.apps.blacklist.db.BlacklistDb;

import tiny.lib.sorm.PersistentDbObject;
import tiny.lib.sorm.annotation.Column;
import tiny.lib.sorm.annotation.Table;

/**
 * A named set of notification icons and texts for calls and SMS.
 */
@Table(name = "notification_settings")
public class RawNotificationSettings extends PersistentDbObject {
    @Column
    public String name;
    @Column
    public String callIcon;
    @Column
    public String callTicker;
    @Column
    public String callTitle;
    @Column
    public String callMessage;
    @Column
    public String smsIcon;
    @Column
    public String smsTicker;
    @Column
    public String smsTitle;
    @Column
    public String smsMessage;

    /**
     * True while a Notification chain item uses these settings (their id is its slot 3).
     */
    public boolean hasNotificationAction() {
        // Runs a fresh query over the chain items on every call, matching this row's id as text in
        // slot 3.
        return BlacklistDb.getInstance().hasChainItem(ActionType.Notification, 3, _id);
    }
}
