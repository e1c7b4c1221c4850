/*
 * Maps the notify_numbers table through the sorm PersistentDbObject base: one row per number, with
 * a shouldNotify flag that starts true and the ncount counter.
 */
package fennevio.apps.blacklist.db.raw;

import tiny.lib.sorm.PersistentDbObject;
import tiny.lib.sorm.annotation.Column;
import tiny.lib.sorm.annotation.Table;

/**
 * A number that was offered for blocking, with how often it called.
 */
@Table(name = "notify_numbers")
public class RawNotifyNumber extends PersistentDbObject {
    /**
     * The column name of number, kept as a constant so queries can name the column without
     * repeating the string.
     */
    public static final String _number = "number";
    @Column
    public String number;
    @Column
    public boolean shouldNotify = true;
    @Column
    public int ncount;
}
