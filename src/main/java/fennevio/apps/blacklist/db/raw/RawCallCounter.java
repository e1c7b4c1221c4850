/*
 * Maps a row of call_counters: how many calls were counted for one number and when the last one
 * came, in milliseconds. _number and _time name those columns for queries.
 */
package fennevio.apps.blacklist.db.raw;

import tiny.lib.sorm.PersistentDbObject;
import tiny.lib.sorm.annotation.Column;
import tiny.lib.sorm.annotation.Table;

/**
 * Calls counted for one number, and the time of the last one (ms).
 */
@Table(name = "call_counters")
public class RawCallCounter extends PersistentDbObject {
    public static final String _number = "number";
    public static final String _time = "time";
    @Column
    public int count;
    @Column
    public String number;
    @Column
    public long time;
}
