/*
 * Persisted row of the private_queue table, indexed on number together with type. The ReasonType
 * in itemType is not a column, so it travels through the int column type. beforeSave writes its
 * code and afterLoad restores it. The underscore constants hold the column names for queries.
 */
package fennevio.apps.blacklist.db.raw;

import fennevio.apps.blacklist.actions.ReasonType;

import tiny.lib.sorm.PersistentDbObject;
import tiny.lib.sorm.annotation.Column;
import tiny.lib.sorm.annotation.Index;
import tiny.lib.sorm.annotation.IndexField;
import tiny.lib.sorm.annotation.Indexes;
import tiny.lib.sorm.annotation.Table;

@Table(name = "private_queue")
@Indexes(value =
@Index(name = "private_queue_number", fields = {
@IndexField(name = "number"),
@IndexField(name = "type")
}))
public class RawPrivateQueue extends PersistentDbObject {
    public static final String _cachedName = "cachedName";
    public static final String _groupKey = "groupKey";
    public static final String _noGenName = "noGenName";
    public static final String _number = "number";
    public static final String _reasonList = "reasonList";
    public static final String _reasonProfile = "reasonProfile";
    public static final String _time = "time";
    public static final String _type = "type";
    @Column
    public String cachedName;
    @Column
    public String groupKey;
    // Not annotated, so never stored directly; it is only valid after afterLoad or once set in
    // code.
    public ReasonType itemType;
    @Column
    public String noGenName;
    @Column
    public String number;
    @Column
    public String reasonList;
    @Column
    public String reasonProfile;
    @Column
    public long time;
    @Column
    private int type;
    
    @Override
    protected void beforeSave() {
        super.beforeSave();
        
        // A null kind is saved as Call, so type always gets a code rather than the save failing on
        // null.
        if (this.itemType == null)
            this.itemType = ReasonType.Call;
        this.type = this.itemType.code;
    }
    
    @Override
    protected void afterLoad() {
        super.afterLoad();
        
        // Runs after the columns are filled, so type already holds the stored code when it is
        // decoded.
        this.itemType = ReasonType.fromCode(this.type);
    }
}
