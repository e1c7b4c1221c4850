/*
 * Implements a single-choice list preference whose value is the chosen position, stored as an
 * Integer, into the `entries` string array. The dialog shows the entries as a single-choice list.
 * Taps only update `pendingIndex`, and the stored value changes only through `requestValueChange`
 * when the dialog closes with a positive result. The widget next to the title shows the selected
 * entry's text. Instance state carries the index so it survives recreation.
 */
package tiny.lib.ui.preference.meta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import tiny.lib.misc.app.settable.ListSettable;
import tiny.lib.ui.ResourceIds;
import tiny.lib.ui.widget.AttributeReader;

public class MetaListPreference extends MetaDialogPreference implements ListSettable {

    protected static String[] emptyEntries = new String[0];
    private static SparseArray<MetaPreference.Binder> binders = new SparseArray<>();

    protected boolean entriesDirty;
    protected String[] entries;
    protected int pendingIndex;
    private View widgetView;
    private TextView widgetText;

    public MetaListPreference(Context context) {
        super(context);
    }

    public MetaListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MetaListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    // ---- Index ----

    public int getIndex() {
        // Unboxes the stored value, so the value must be an Integer; `createDefaultValue` supplies
        // 0 and `readAttributes` may replace it with `android:defaultValue`.
        return (Integer) super.getValue();
    }

    public void setIndex(int index) {
        setValue(index);
    }


    // ---- Entries ----

    public void setEntries(int id) {
        // A resource id of 0 means "no array" and falls back to the shared empty array.
        if (id != 0) setEntries(getResources().getStringArray(id));
        else setEntries(emptyEntries);
    }

    public void setEntries(String[] entries) {
        // A null argument recurses with the empty array, so `entries` is never null after this
        // call.
        if (entries != null) this.entries = entries;
        else setEntries(emptyEntries);
        // Marks the list as changed since the dialog was last built; onPrepareDialogBuilder clears it.
        entriesDirty = true;
    }

    public String[] getEntries() {
        return entries;
    }


    // ---- Overrides ----

    @Override protected View createWidgetView() {
        // Inflated once and cached, so later calls return the same view and `widgetText` stays
        // valid for `bindWidgetView`.
        if (widgetView == null) {
            widgetView = getLayoutInflater().inflate(ResourceIds.LayoutIds.meta_list_preference_widget, this, false);
            widgetText = (TextView) widgetView.findViewById(ResourceIds.IdIds.tv_title);
        }
        return widgetView;
    }

    @Override protected void bindWidgetView(View view) {
        // With no entries there is nothing to show; this also covers the empty default before
        // `android:entries` is read.
        if (entries == null || entries.length == 0) return;
        // The index is used directly as an array position: index 2 with entries
        // {"Low","Mid","High"} shows "High".
        widgetText.setText(entries[getIndex()]);
        widgetText.setSelected(true);
    }

    protected TextView getWidgetText() {
        return widgetText;
    }

    @Override protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Resets the working choice to the stored index on every build, so a choice tapped in a
        // cancelled dialog does not carry over.
        pendingIndex = getIndex();
        entriesDirty = false;
        builder.setSingleChoiceItems(entries, getIndex(), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // Only records the tap; the value itself is untouched until `onDialogClosed`.
                pendingIndex = which;
            }
        });
        // Clears any message, because an AlertDialog with a message shows it in place of the item
        // list.
        builder.setMessage(null);
    }

    @Override protected void onBindDialogView(View view) {}

    @Override protected void onDialogClosed(boolean result) {
        // Skips unconfirmed or unchanged choices, so listeners are asked only for a real change;
        // stored 1, tap 3, confirm gives `requestValueChange(3)`.
        if (result && pendingIndex != getIndex()) requestValueChange(pendingIndex);
    }

    @Override protected View onCreateDialogView(Context context) {
        // No custom view, so the dialog body is the single-choice list set on the builder.
        return null;
    }

    @Override protected Object createDefaultValue() {
        return 0;
    }

    @Override protected void readAttributes(AttributeSet attrs, int defStyle) {
        // Starts from empty entries so `entries` is non-null even when the XML has no
        // `android:entries`.
        entries = emptyEntries;
        entriesDirty = false;

        TypedArray a = AttributeReader.obtainAttribute(getContext(), attrs, android.R.attr.entries);
        if (a != null) {
            if (a.hasValue(0)) setEntries(a.getResourceId(0, 0));
            a.recycle();
        }
        a = AttributeReader.obtainAttribute(getContext(), attrs, android.R.attr.defaultValue);
        if (a != null) {
            // Applies the XML default without consulting the change listener.
            if (a.hasValue(0)) setValueDontListen(a.getInt(0, 0));
            a.recycle();
        }
    }

    @Override protected boolean isDialogPreference() {
        return true;
    }


    // ---- Saving ----

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Matches the exact class rather than using instanceof, so any other state type is handed
        // to the superclass unchanged.
        if (state != null && state.getClass().equals(IndexSavedState.class)) {
            IndexSavedState s = (IndexSavedState)state;
            super.onRestoreInstanceState(s.getSuperState());
            // Restores the index after the parent state so the parent cannot overwrite it.
            setIndex(s.index);
        }
        else super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        IndexSavedState s = new IndexSavedState(superState);
        s.index = getIndex();
        return s;
    }

    /**
     * Parcelable state that adds the selected index to the parent preference state.
     */
    static class IndexSavedState extends Preference.BaseSavedState {

        int index;

        public IndexSavedState(Parcel source) {
            super(source);
            // Reads in the same order `writeToParcel` writes: parent fields first, then the int.
            index = source.readInt();
        }

        public IndexSavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(index);
        }

        /**
         * Required by the Parcelable contract so the platform can rebuild this state from a
         * Parcel.
         */
        public static final Parcelable.Creator<IndexSavedState> CREATOR =
                new Parcelable.Creator<IndexSavedState>() {
                    public IndexSavedState createFromParcel(Parcel in) {
                        return new IndexSavedState(in);
                    }

                    public IndexSavedState[] newArray(int size) {
                        return new IndexSavedState[size];
                    }
                };
    }


    // ---- Int access ----

    public int getInt() {
        // The int access of `ListSettable` maps straight onto the list index.
        return getIndex();
    }

    public void setInt(int index) {
        setIndex(index);
    }
}
