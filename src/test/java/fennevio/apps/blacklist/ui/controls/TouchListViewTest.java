/*
 * Checks that TouchListView reports a drag-and-drop move to its DropListener only when the drag
 * starts on a row's grabber, and checks the from and to positions it reports. drag sends a down, a
 * single move and an up at one x, so the list sees a one-step drag. moved holds the last pair
 * reported and stays null until the listener fires.
 */
package fennevio.apps.blacklist.ui.controls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fennevio.apps.blacklist.R;

@RunWith(RobolectricTestRunner.class)
public class TouchListViewTest {

    private int[] moved;

    private void drag(TouchListView list, float x, float fromY, float toY) {
        // The three events share one down time and are 10 ms apart, so the list sees them as a
        // single gesture.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, toY, 0));
    }

    @Test
    public void dropByGrabberMovesItemAndOtherTouchesDoNot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TouchListView list = new TouchListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, 0, new String[]{"a", "b", "c", "d"}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row = new LinearLayout(getContext());
                View grabber = new View(getContext());
                grabber.setId(R.id.grabber);
                // Each row is 50 high with only a 40-wide grabber on its left, so x 20 lands on
                // the grabber, x 300 misses it, and y 25 is the middle of row 0.
                row.addView(grabber, new LinearLayout.LayoutParams(40, 50));
                return row;
            }
        });
        list.setDropListener(new TouchListView.DropListener() {
            @Override
            public void onItemMoved(int from, int to) {
                moved = new int[]{from, to};
            }
        });
        activity.setContentView(list);
        // The list is measured and laid out at 480 by 800 by hand, so getChildAt and getTop give
        // real row positions before the drags.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        // Outside the grabber the row is not dragged.
        drag(list, 300, 25, list.getChildAt(2).getTop() + 25);
        assertNull(moved);

        // Dragging from the middle of row 0 to the middle of row 2 reports (0, 2).
        drag(list, 20, 25, list.getChildAt(2).getTop() + 25);
        assertArrayEquals(new int[]{0, 2}, moved);

        // Dropped below the last row: the item goes to the end.
        drag(list, 20, list.getChildAt(1).getTop() + 25, 790);
        // Four 50-high rows end at y 200, so dropping at y 790 gives the last index, 3.
        assertArrayEquals(new int[]{1, 3}, moved);
    }
}
