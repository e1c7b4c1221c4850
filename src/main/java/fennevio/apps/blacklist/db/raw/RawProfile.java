/*
 * Persisted row of the profiles table pairing a profile name with the id of its action chain; the
 * constants name the columns.
 */
package fennevio.apps.blacklist.db.raw;

import tiny.lib.sorm.PersistentDbObject;
import tiny.lib.sorm.annotation.Column;
import tiny.lib.sorm.annotation.Table;

@Table(name = "profiles")
public class RawProfile extends PersistentDbObject {
    public static final String _actionChainId = "actionChainId";
    public static final String _name = "name";
    @Column
    public int actionChainId;
    @Column
    public String name;
}
