/*
 * Maps a row of the action_chains table, holding a chain's name and whether it is public. _name
 * names the name column for queries.
 */
package fennevio.apps.blacklist.db.raw;

import tiny.lib.sorm.PersistentDbObject;
import tiny.lib.sorm.annotation.Column;
import tiny.lib.sorm.annotation.Table;

/**
 * A chain of actions: a profile's, a list's, or a named public one.
 */
@Table(name = "action_chains")
public class RawActionChain extends PersistentDbObject {
    public static final String _name = "name";
    @Column
    public boolean isPublic;
    @Column
    public String name;
}
