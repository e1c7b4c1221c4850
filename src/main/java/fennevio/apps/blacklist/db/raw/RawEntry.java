/*
 * Maps a row of the entries table. The type enum and the derived number forms are not columns of
 * their own. beforeSave stores type as its code in the type column, and both hooks recompute
 * numberNormalized, numberLowercase and isNumberLike from number, so those fields follow a changed
 * number only after a save or a load.
 */
package fennevio.apps.blacklist.db.raw;


import tiny.lib.sorm.PersistentDbObject;
import tiny.lib.sorm.annotation.Column;
import tiny.lib.sorm.annotation.Table;
import tiny.lib.phone.contacts.NumberUtils;

/**
 * One entry of a list. The type is stored by its code; the number's normalized and lower-case
 * forms are worked out from number on load and save.
 */
@Table(name = "entries")
public class RawEntry extends PersistentDbObject {
    public static final String _listId = "listId";
    public static final String _name = "name";
    public static final String _number = "number";
    public static final String _type = "type";
    @Column
    public int listId;
    @Column
    public String number;
    @Column
    public String name;
    @Column
    public boolean isGenName;
    public EntryType type = EntryType.Number;
    @Column(columnName = "type")
    private int typeCode;
    public String numberNormalized;
    public String numberLowercase;
    public boolean isNumberLike;

    /**
     * A null number leaves both derived forms null and isNumberLike false.
     */
    private void updateDerived() {
        this.numberNormalized = this.number == null ? null : NumberUtils.normalize(this.number);
        this.numberLowercase = this.number == null ? null : this.number.toLowerCase();
        this.isNumberLike = this.number != null && NumberUtils.isPhoneNumber(this.number);
    }

    @Override
    protected void beforeSave() {
        super.beforeSave();

        this.typeCode = this.type.code;
        updateDerived();
    }

    @Override
    protected void afterLoad() {
        super.afterLoad();

        // A stored code that no type uses becomes Number through fromCode.
        this.type = EntryType.fromCode(this.typeCode);
        updateDerived();
    }
}
