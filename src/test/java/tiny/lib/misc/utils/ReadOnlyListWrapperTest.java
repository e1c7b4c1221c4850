/*
 * Verifies that a ReadOnlyList handed out by NotificationIcon.getAll rejects add, clear and
 * removal through its iterator with UnsupportedOperationException, keeping its size. It also
 * checks that wrapping a SparseArray lists the values in ascending key order.
 */
package tiny.lib.misc.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.util.SparseArray;

import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fennevio.apps.blacklist.notifications.NotificationIcon;

@RunWith(RobolectricTestRunner.class)
public class ReadOnlyListWrapperTest {
    @Test
    public void listsHandedOutRefuseChanges() {
        ReadOnlyList<NotificationIcon> icons = NotificationIcon.getAll();
        int size = icons.size();
        try {
            // fail() is reached only if the call does not throw, so each try block proves one
            // refused change.
            icons.add(icons.get(0));
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            icons.clear();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        Iterator<NotificationIcon> it = icons.iterator();
        it.next();
        try {
            it.remove();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        assertEquals(size, icons.size());
    }

    @Test
    public void sparseArrayValuesComeInKeyOrder() {
        SparseArray<String> values = new SparseArray<String>();
        values.put(7, "c");
        values.put(1, "a");
        values.put(3, "b");
        // Keys are put in the order 7, 1, 3; SparseArray keeps its keys sorted, so the wrapper
        // yields a, b, c. The equality passes only because the wrapper is a List with element-wise
        // equals.
        assertEquals(Arrays.asList("a", "b", "c"), new ReadOnlyListWrapper<String>(values));
    }
}
