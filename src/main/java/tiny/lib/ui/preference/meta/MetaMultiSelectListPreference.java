/*
 * Implements a multi-choice list preference whose value is a boolean[] holding one flag per entry.
 * The dialog lists the entries with checkboxes through an adapter. Taps toggle `pendingSelection`,
 * a private working copy, and on a positive close a clone of it becomes the value only if its
 * contents differ. The widget shows the selected entry names joined by commas and hides itself
 * when nothing is selected. Saved state keeps the working copy and whether the dialog was open, so
 * a recreated view can reopen the dialog with unconfirmed toggles intact.
 */
package tiny.lib.ui.preference.meta;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Arrays;

import tiny.lib.misc.app.ItemListAdapter;
import tiny.lib.misc.app.RenderContext;
import tiny.lib.misc.app.ViewHolderBase;
import tiny.lib.misc.app.adapter.ItemRenderers;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.ui.ResourceIds;

public class MetaMultiSelectListPreference extends MetaListDescPreference {

    private ItemListAdapter<DescriptionItem> multiChoiceAdapter;
    private boolean[] pendingSelection;
    private boolean restoringState;
    private boolean dialogShown;
    private boolean[] defaultSelection;

    public MetaMultiSelectListPreference(Context context) {
        super(context);
        dialogShown = false;
        restoringState = false;
    }

    public MetaMultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        dialogShown = false;
        restoringState = false;
    }

    public MetaMultiSelectListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dialogShown = false;
        restoringState = false;
    }

    @Override
    protected void readAttributes(AttributeSet attrs, int defStyle) {
        super.readAttributes(attrs, defStyle);
        defaultSelection = new boolean[0];
        boolean[] selection = (boolean[]) getValue();
        // Resizes the value to match the entries. The zero-length default, or a stale array,
        // becomes an all-false array; 3 entries give {false,false,false}.
        if (selection == null || selection.length != entries.length) setValue(new boolean[entries.length]);
    }

    @Override
    public void setValue(Object value) {
        super.setValue(value);
    }

    public void setSelectedItems(boolean[] selection) {
        // Stores the given array itself as the value, without copying it.
        super.setValue(selection);
    }

    public boolean[] getSelectedItems() {
        return (boolean[]) getValue();
    }

    @Override
    protected Object createDefaultValue() {
        return new boolean[0];
    }

    @Override
    protected void onDialogDismissed(AlertDialog dialog) {
        super.onDialogDismissed(dialog);
        // During a restore the first dismissal only clears the flag, so the restored working copy
        // survives. Otherwise the working copy is reset to a clone of the stored selection, so the
        // next opening starts from the confirmed value.
        if (restoringState) restoringState = false;
        else pendingSelection = getSelectedItems().clone();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // pendingSelection is the selection toggled in the dialog. It is a clone because
        // the value array is shared. Toggling it in place would change the value before
        // confirmation, and the Arrays.equals check would then see no difference.
        if (pendingSelection == null) pendingSelection = getSelectedItems().clone();
        // A new adapter on every build. Its renderer reads `pendingSelection`, so unconfirmed
        // toggles show as checked.
        this.multiChoiceAdapter = createAdapter(new EntryItemRenderer());
        // No builder click listener; taps are handled by the list listener installed in
        // `onPrepareDialog`.
        builder.setAdapter(multiChoiceAdapter, null);
        builder.setMessage(null);
    }

    @Override
    protected void onPrepareDialog(AlertDialog dialog) {
        super.onPrepareDialog(dialog);
        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Flips the tapped entry's flag; position 1 going from false to true checks the
                // second row once `notifyDataSetChanged` rebinds it.
                pendingSelection[position] = !pendingSelection[position];
                multiChoiceAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean result) {
        // Cleared first so a later save does not report an open dialog.
        dialogShown = false;
        // Arrays.equals compares contents, so an unchanged selection does not reach the change
        // listener. The value gets a copy, so the working array never becomes the stored one.
        if (result && !Arrays.equals(getSelectedItems(), pendingSelection)) requestValueChange(pendingSelection.clone());
    }

    @Override
    protected void onDialogShowing(AlertDialog dialog) {
        // Set before calling super, so state saved from then on records an open dialog.
        dialogShown = true;
        super.onDialogShowing(dialog);
    }

    @Override
    protected void bindWidgetView(View view) {
        // Hidden by default; it becomes visible only when at least one selected entry yields text.
        view.setVisibility(View.GONE);
        boolean[] selected = getSelectedItems();
        // Stops when there are more flags than entries, which would index past the end of
        // `entries`.
        if (entries == null || selected == null || entries.length < selected.length) return;
        String text = "";
        // Joins the selected names in entry order: entries {"A","B","C"} with {true,false,true}
        // give "A, C".
        for (int i = 0; i < selected.length; i++) if (selected[i]) {
            if (text.equals("")) text = entries[i];
            else text += ", " + entries[i];
        }
        if (StringUtils.isNotEmpty(text)) {
            getWidgetText().setText(text);
            getWidgetText().setSelected(true);
            view.setVisibility(View.VISIBLE);
        }
    }

    // ---- Saving ----

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state != null && state.getClass().equals(MultiSelectSavedState.class)) {
            MultiSelectSavedState s = (MultiSelectSavedState) state;
            super.onRestoreInstanceState(s.getSuperState());
            // the dialog was open: reopen it with the pending selection
            if (s.dialogShown) {
                // The saved working copy becomes the dialog's selection, and `restoringState`
                // makes the next dismissal keep it.
                pendingSelection = s.selected;
                restoringState = true;
                showDialog();
            }
        } else super.onRestoreInstanceState(state);
    }

    @Override
    public int getIndex() {
        // A multi-selection has no single index, so -1 is reported and `setIndex` ignores its
        // argument.
        return -1;
    }

    @Override
    public void setIndex(int index) {
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        MultiSelectSavedState s = new MultiSelectSavedState(superState);
        // Saves the working copy, not the stored value. It can be null, which Parcel writes and
        // reads back as a null array.
        s.selected = pendingSelection;
        s.dialogShown = dialogShown;
        return s;
    }

    public static class MultiSelectSavedState extends Preference.BaseSavedState {

        boolean[] selected;
        boolean dialogShown;

        public MultiSelectSavedState(Parcel source) {
            super(source);
            // Reads in write order: parent fields, then the boolean array, then the open flag
            // stored as 1 or 0.
            selected = source.createBooleanArray();
            dialogShown = source.readInt() == 1;
        }

        public MultiSelectSavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeBooleanArray(selected);
            dest.writeInt(dialogShown ? 1 : 0);
        }

        public static final Parcelable.Creator<MultiSelectSavedState> CREATOR = new Parcelable.Creator<MultiSelectSavedState>() {
            @Override
            public MultiSelectSavedState createFromParcel(Parcel source) {
                return new MultiSelectSavedState(source);
            }

            @Override
            public MultiSelectSavedState[] newArray(int size) {
                return new MultiSelectSavedState[size];
            }
        };
    }

    /**
     * Renders one dialog row per entry, showing its value and description and a checkbox driven by
     * `pendingSelection[position]`.
     */
    private class EntryItemRenderer extends ItemRenderers.BaseItemRenderer<DescriptionItem> {

        @Override
        public View createView(RenderContext<DescriptionItem> rc, DescriptionItem item, ViewGroup parent, int flags) {
            // The holder looks up the row's views once; `bindView` recovers it from the row
            // through `ViewHolder.fromView`.
            return new ViewHolder(rc.getInflater().inflate(
                    ResourceIds.LayoutIds.list_item_2_multi_choice, parent, false)).rootView;
        }

        @Override
        public void bindView(RenderContext<DescriptionItem> rc, DescriptionItem item, int position, View view, int state, int flags) {
            ViewHolder h = (ViewHolder) ViewHolder.fromView(view);
            h.title.setText(item.value);
            h.summary.setText(item.description);
            // Reflects the working copy, so the checkbox follows taps before the dialog is
            // confirmed.
            h.checkBox.setChecked(pendingSelection[position]);
        }

        private class ViewHolder extends ViewHolderBase {

            TextView title;
            TextView summary;
            CheckBox checkBox;

            public ViewHolder(View view) {
                super(view);
                title = findView(android.R.id.text1);
                summary = findView(android.R.id.text2);
                checkBox = findView(ResourceIds.IdIds.check);
            }
        }
    }
}
