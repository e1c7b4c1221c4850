/*
 * Maps a row of the lists table: a named list of entries and the id of the action chain it uses,
 * with column-name constants for queries.
 */
package fennevio.apps.blacklist.db.raw;

import tiny.lib.sorm.PersistentDbObject;
import tiny.lib.sorm.annotation.Column;
import tiny.lib.sorm.annotation.Table;

/**
 * A named list of entries. An actionChainId of 0 or less means no chain is attached.
 */
@Table(name = "lists")
public class RawEntryList extends PersistentDbObject {
    public static final String _actionChainId = "actionChainId";
    public static final String _name = "name";
    @Column
    public int actionChainId;
    @Column
    public String name;
}
