/*
 * Persisted row of the schedules table holding a name, a days mask, a start time, a duration and a
 * linked profile id. New objects start with duration 1440, profileId -1 and not disabled; the
 * constants name the columns.
 */
package fennevio.apps.blacklist.db.raw;

import tiny.lib.sorm.PersistentDbObject;
import tiny.lib.sorm.annotation.Column;
import tiny.lib.sorm.annotation.Table;

@Table(name = "schedules")
public class RawSchedule extends PersistentDbObject {
    public static final String _daysMask = "daysMask";
    public static final String _disabled = "disabled";
    public static final String _duration = "duration";
    public static final String _name = "name";
    public static final String _profileId = "profileId";
    public static final String _startTime = "startTime";
    @Column
    public int daysMask;
    @Column
    public String name;
    @Column
    public int startTime;
    @Column
    public int duration = 1440;
    @Column
    public int profileId = -1;
    /**
     * Only this flag carries a column default; the other initializers apply only to objects
     * created in code.
     */
    @Column(defaultValue = "0")
    public boolean disabled = false;
}
