package tiny.lib.ui.preference.meta;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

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
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return pref;
    }

    @Test
    public void okReturnsThePickedEntryAndCancelKeepsTheValue() {
        assertEquals(2, pick(2, DialogInterface.BUTTON_POSITIVE).getIndex());
        assertEquals(0, pick(2, DialogInterface.BUTTON_NEGATIVE).getIndex());
    }
}
