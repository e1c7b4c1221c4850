/*
 * Persisted row of the profile_lists table linking a list to a profile, with a priority, an action
 * chain id, the source of actions and a disabled flag. The constants name the columns for queries.
 */
package fennevio.apps.blacklist.db.raw;

import fennevio.apps.blacklist.utils.ListTypes;

import tiny.lib.sorm.PersistentDbObject;
import tiny.lib.sorm.annotation.Column;
import tiny.lib.sorm.annotation.Table;

@Table(name = "profile_lists")
public class RawProfileListItem extends PersistentDbObject {
    public static final String _actionChainId = "actionChainId";
    public static final String _disabled = "disabled";
    public static final String _listId = "listId";
    public static final String _prio = "prio";
    public static final String _profileId = "profileId";
    public static final String _useActionsFrom = "useActionsFrom";
    @Column
    public int listId;
    @Column
    public long prio;
    @Column
    public int profileId;
    /**
     * The field initializer and the column default are both -1, so objects built in code and rows
     * without a value agree.
     */
    @Column(defaultValue = "-1")
    public int actionChainId = -1;
    /**
     * Stored as an enum ordinal, so reordering ListTypes.ListType constants would change the
     * meaning of rows already saved.
     */
    @Column
    public int useActionsFrom = ListTypes.ListType.Profile.ordinal();
    @Column(defaultValue = "0")
    public boolean disabled = false;
}
