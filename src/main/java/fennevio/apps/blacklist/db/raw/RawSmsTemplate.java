/*
 * Persisted SMS template text that can tell whether any action chain item still uses it.
 */
package fennevio.apps.blacklist.db.raw;

import fennevio.apps.blacklist.actions.ActionType;
import fennevio.apps.blacklist.db.BlacklistDb;

import tiny.lib.sorm.PersistentDbObject;
import tiny.lib.sorm.annotation.Column;
import tiny.lib.sorm.annotation.Table;

@Table(name = "sms_templates")
public class RawSmsTemplate extends PersistentDbObject {
    @Column
    public String text;
    
    /**
     * Asks BlacklistDb for a SendSms chain item, passing 4 and this template's _id.
     */
    public boolean hasSendSmsAction() {
        BlacklistDb db = BlacklistDb.getInstance();
        return db.hasChainItem(ActionType.SendSms, 4, _id);
    }
}
