/*
 * Maps a row of the log table. Item and event types are enums in memory and integer codes in the
 * type and eventCode columns, and beforeSave and afterLoad convert between the two. save and
 * delete are overridden to tell every registered observer what changed, only after the database
 * call succeeds, through one observable shared by all instances.
 */
package fennevio.apps.blacklist.db.raw;

import tiny.lib.misc.utils.EntityObservable;
import tiny.lib.phone.calltype.CallType;
import tiny.lib.sorm.Database;
import tiny.lib.sorm.PersistentDbObject;
import tiny.lib.sorm.annotation.Column;
import tiny.lib.sorm.annotation.Table;

/**
 * A blocked call or SMS in the log. Item and event type are stored by their codes. Observers
 * hear of every save and delete.
 */
@Table(name = "log")
public class RawLogItem extends PersistentDbObject {
    public static final String _groupKey = "groupKey";
    public static final String _isReaded = "isReaded";
    public static final String _number = "number";
    public static final String _reasonList = "reasonList";
    public static final String _type = "type";

    /**
     * The observable is static, so an observer registered once hears about every log item,
     * whichever instance is saved or deleted.
     */
    private static final EntityObservable<RawLogItem> observable = new EntityObservable<RawLogItem>();

    @Column
    public long date;
    @Column
    private int type;
    public RawItemType itemType = RawItemType.Call;
    @Column
    private int eventCode;
    public CallType eventType = CallType.Incoming;
    @Column
    public String number;
    @Column
    public boolean isReaded;
    @Column
    public String reasonProfile;
    @Column
    public String reasonList;
    @Column
    public String data;
    @Column
    public String cachedName;
    @Column
    public String cachedType;
    @Column
    public String groupKey;
    @Column
    public String noGenName;
    public boolean isUnreadExists;
    public boolean isReaddenInst = true;

    public static void addObserver(EntityObservable.Observer<RawLogItem> observer) {
        observable.addObserver(observer);
    }

    public static void removeObserver(EntityObservable.Observer<RawLogItem> observer) {
        observable.removeObserver(observer);
    }

    @Override
    protected void beforeSave() {
        super.beforeSave();

        this.type = this.itemType.value;
        this.eventCode = this.eventType.code;
    }

    @Override
    protected void afterLoad() {
        super.afterLoad();

        this.itemType = RawItemType.getValue(this.type);
        this.eventType = CallType.fromCode(this.eventCode);
    }

    @Override
    public boolean save(Database db) {
        // isNew is checked before super.save runs, so that the notification can tell an insert
        // from an update.
        final boolean inserted = isNew();
        final boolean res = super.save(db);
        // Observers are not called when the save fails, and the same holds for delete below.
        if (res)
            observable.notifyObservers(this, inserted ? EntityObservable.Action.Insert : EntityObservable.Action.Update);
        return res;
    }

    @Override
    public boolean delete(Database db) {
        final boolean res = super.delete(db);
        if (res)
            observable.notifyObservers(this, EntityObservable.Action.Delete);
        return res;
    }
}
