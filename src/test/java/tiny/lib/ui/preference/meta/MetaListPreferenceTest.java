/*
 * Tests MetaListPreference's dialog, where OK commits the picked index and Cancel keeps the old
 * one, and its %value% summary placeholder. It also tests MetaMultiSelectListPreference when the
 * screen is recreated while the dialog is open. Saving and restoring the hierarchy state must
 * carry the pending ticks into the restored preference, and they must become its value only on OK.
 * Each pick builds its own activity and preference, so results do not leak between calls.
 */
package tiny.lib.ui.preference.meta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Parcelable;
import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MetaListPreferenceTest {

    private MetaListPreference pick(int item, int button) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MetaListPreference pref = new MetaListPreference(activity);
        pref.setEntries(new String[]{"a", "b", "c"});
        pref.showDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        // Clicking the list item only selects it; the value changes only when the chosen button is
        // clicked.
        dialog.getButton(button).performClick();
        // Idles the main looper so the button's effect has run before getIndex is read.
        ShadowLooper.idleMainLooper();
        return pref;
    }

    @Test
    public void okReturnsThePickedEntryAndCancelKeepsTheValue() {
        // OK after picking item 2 gives index 2; Cancel after the same pick leaves the default
        // index 0.
        assertEquals(2, pick(2, DialogInterface.BUTTON_POSITIVE).getIndex());
        assertEquals(0, pick(2, DialogInterface.BUTTON_NEGATIVE).getIndex());
    }

    @Test
    public void summaryShowsTheDefaultValueInItsPlaceholder() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MetaListPreference pref = new MetaListPreference(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.summary, "Picked: %value%").build());
        // With no value set, %value% is replaced by 0, giving "Picked: 0".
        assertEquals("Picked: 0", pref.getSummary().toString());
    }

    @Test
    public void reopenedMultiSelectDialogKeepsItsEditsApartFromTheValue() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MetaMultiSelectListPreference pref = new MetaMultiSelectListPreference(activity);
        // Both preferences get id 1, so the state saved under that id is found by the restored
        // one.
        pref.setId(1);
        pref.setEntries(new String[]{"a", "b", "c"});
        pref.setSelectedItems(new boolean[3]);
        pref.showDialog();
        ShadowLooper.idleMainLooper();
        // Ticks item 0 in the open dialog only; the preference's value is still all false here.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // the screen is recreated while the dialog is open
        SparseArray<Parcelable> state = new SparseArray<>();
        pref.saveHierarchyState(state);
        MetaMultiSelectListPreference restored = new MetaMultiSelectListPreference(activity);
        restored.setId(1);
        restored.setEntries(new String[]{"a", "b", "c"});
        restored.setSelectedItems(new boolean[3]);
        restored.restoreHierarchyState(state);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // OK on the dialog that is latest after the restore commits the tick made before saving,
        // giving {true, false, false}.
        assertArrayEquals(new boolean[]{true, false, false}, restored.getSelectedItems());

        restored.showDialog();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        // Ticking item 1 and then pressing Cancel must leave the committed value as it was.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new boolean[]{true, false, false}, restored.getSelectedItems());
    }
}
