/*
 * Maps one row of action_chain_items and exposes its parameters through ActionParams as numbered
 * slots. In memory the slots are a JSONArray and the type is an ActionType. beforeSave copies them
 * into the typeCode and params columns, and afterLoad rebuilds them from those columns, so a
 * change to actionType or a slot reaches the database only through a save. prio orders the items
 * through Prioritized.
 */
package fennevio.apps.blacklist.db.raw;

import fennevio.apps.blacklist.actions.ActionParams;
import fennevio.apps.blacklist.actions.ActionType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tiny.lib.sorm.PersistentDbObject;
import tiny.lib.sorm.Prioritized;
import tiny.lib.sorm.annotation.Column;
import tiny.lib.sorm.annotation.Table;

/**
 * One action of a chain. The action type is stored by its code, the parameter slots as a JSON
 * array in params.
 */
@Table(name = "action_chain_items")
public class RawActionChainItem extends PersistentDbObject implements ActionParams, Prioritized {
    public static final String _prio = "prio";
    public static final String _typeCode = "typeCode";
    @Column
    public int chainId;
    @Column
    public long prio;
    /**
     * Must be non-null before a save, because beforeSave reads its typeCode.
     */
    public ActionType actionType;
    @Column
    private int typeCode;
    @Column
    private String params;
    /**
     * Starts empty so that a new item can be filled with the setters before it has ever been
     * loaded.
     */
    private JSONArray slots = new JSONArray();

    @Override
    protected void beforeSave() {
        super.beforeSave();

        this.typeCode = this.actionType.typeCode;
        this.params = this.slots.toString();
    }

    @Override
    protected void afterLoad() {
        super.afterLoad();

        this.actionType = ActionType.fromCode(this.typeCode);
        try {
            // A null or unparseable params column yields no slots, so every getter then returns
            // its default instead of failing.
            this.slots = this.params == null ? new JSONArray() : new JSONArray(this.params);
        } catch (JSONException e) {
            this.slots = new JSONArray();
        }
    }

    @Override
    public long getPrio() {
        return prio;
    }

    @Override
    public long setPrio(long newPos) {
        long old = prio;
        prio = newPos;
        return old;
    }

    @Override
    public String getString(int i) {
        // isNull is true both for an index past the end and for a stored JSON null, so both read
        // as null. Other values come back as text; for example, an int 3 reads "3".
        return slots.isNull(i) ? null : slots.optString(i);
    }

    @Override
    public int getInt(int i, int defVal) {
        return slots.optInt(i, defVal);
    }

    @Override
    public boolean getBoolean(int i, boolean defVal) {
        return slots.optBoolean(i, defVal);
    }

    @Override
    public int[] getIntArray(int i, int[] defVal) {
        // optJSONArray returns null when the slot is absent or is not an array, including after
        // setIntArray(i, null), so the default is returned. Elements that are not numbers read as
        // 0.
        JSONArray a = slots.optJSONArray(i);
        if (a == null)
            return defVal;
        int[] res = new int[a.length()];
        for (int k = 0; k < res.length; k++)
            res[k] = a.optInt(k);
        return res;
    }

    @Override
    public void setString(int i, String value) {
        put(i, value);
    }

    @Override
    public void setInt(int i, int value) {
        put(i, value);
    }

    @Override
    public void setBoolean(int i, boolean value) {
        put(i, value);
    }

    @Override
    public void setIntArray(int i, int[] value) {
        JSONArray a = null;
        if (value != null) {
            a = new JSONArray();
            for (int v : value)
                a.put(v);
        }
        put(i, a);
    }

    private void put(int i, Object value) {
        try {
            // JSONArray.put(index, value) pads any gap before i with nulls, so slots can be set in
            // any order. A null value is stored as JSONObject.NULL so that the slot still exists.
            slots.put(i, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            // The JSONException is rethrown unchecked so that the ActionParams setters need not
            // declare it.
            throw new IllegalArgumentException(e);
        }
    }
}
