/*
 * Drives ItemListAdapter with ContactRenderer over two contacts. It checks how a row is bound, how
 * the filter narrows and restores the list, and how checking items changes the row background and
 * the checked-item queries. Filtering runs through Android's Filter, which publishes results on
 * the main looper, so the filter helper idles that looper until the listener fires. One row view
 * and its holder are reused across calls to show that rebinding updates the same views.
 */
package tiny.lib.misc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Filter;
import android.widget.ListView;

import fennevio.apps.blacklist.ui.base.ViewHolders;
import fennevio.apps.blacklist.ui.renderers.ContactRenderer;
import fennevio.apps.blacklist.utils.NumberEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import tiny.lib.misc.BackgroundExecutor;

@RunWith(RobolectricTestRunner.class)
public class ItemListAdapterTest {

    /**
     * Blocks until the filter reports completion, for at most 500 rounds of 10 ms. The results are
     * delivered through the main looper, so waiting on the latch alone would never see them.
     */
    private static void filter(ItemListAdapter<?> adapter, String text) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        adapter.getFilter().filter(text, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                done.countDown();
            }
        });
        for (int i = 0; i < 500 && done.getCount() > 0; i++) {
            ShadowLooper.idleMainLooper();
            done.await(10, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void rendersFiltersAndChecksContacts() throws InterruptedException {
        BackgroundExecutor.init(RuntimeEnvironment.getApplication());
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final NumberEntry ann = new NumberEntry("5550101", "Ann", "Home");
        final NumberEntry bob = new NumberEntry("5550202", "Bob", "Work");
        // the contacts picker's multi-choice mode
        final ItemListAdapter<NumberEntry> adapter = new ItemListAdapter<NumberEntry>(activity,
                new ArrayList<NumberEntry>(Arrays.asList(ann, bob)), 4, new ContactRenderer());
        final ListView list = new ListView(activity);

        // Row 1 is Bob: the title shows the number and the subtitle shows the label and then the
        // name, as in "Work: Bob".
        final View row = adapter.getView(1, null, list);
        // The holder is kept, and later getView calls pass the same row back as convertView, so
        // this holder reflects each rebind.
        final ViewHolders.GenericEntryViewHolder<?> holder = ViewHolderBase.fromView(row);
        assertEquals("5550202", holder.titleView.getText().toString());
        assertEquals("Work: Bob", holder.subtitleView.getText().toString());

        // The lower-case "ann" keeps only Ann, whose name is "Ann", so the count drops from 2 to 1
        // and the filter text is remembered.
        filter(adapter, "ann");
        assertEquals(1, adapter.getCount());
        assertEquals(ann, adapter.getItem(0));
        assertEquals("ann", adapter.getFilterText());

        adapter.getView(0, row, list);
        // An unchecked row has no StateListDrawable background; after toggleChecked(0) the rebind
        // gives it one.
        assertFalse(holder.pickerItemView.getBackground() instanceof StateListDrawable);
        adapter.toggleChecked(0);
        adapter.getView(0, row, list);
        assertTrue(holder.pickerItemView.getBackground() instanceof StateListDrawable);

        // An empty filter text brings both contacts back.
        filter(adapter, "");
        assertEquals(2, adapter.getCount());
        adapter.checkAll();
        // checkAll checks every item, and getCheckedItems returns them in list order. Unchecking
        // position 0 (Ann) then leaves a count of 1.
        assertEquals(Arrays.asList(ann, bob), adapter.getCheckedItems());
        adapter.toggleChecked(0);
        assertFalse(adapter.isChecked(ann));
        assertEquals(1, adapter.getCheckedCount());
    }
}
