/*
 * Checks that PermissionRequester answers at once for a permission already granted. For other
 * permissions it adds a RequestFragment that asks only for the missing ones, delivers one result
 * when the user answers and then removes itself. onResult collects the answers in results in
 * order, and onError turns any error into a test failure.
 */
package permissions.request.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import reactive.callbacks.functions.ResultCallback;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {
    @Test
    public void answersOnceTheUserHasAnswered() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        shadowOf(activity).grantPermissions(Manifest.permission.VIBRATE);
        final List<Boolean> results = new ArrayList<Boolean>();
        ResultCallback<Boolean> onResult = new ResultCallback<Boolean>() {
            @Override
            public void call(Boolean granted) {
                results.add(granted);
            }
        };
        ResultCallback<Throwable> onError = new ResultCallback<Throwable>() {
            @Override
            public void call(Throwable t) {
                throw new AssertionError(t);
            }
        };

        new PermissionRequester(activity).request(Manifest.permission.VIBRATE).subscribe(onResult, onError);
        // VIBRATE was granted beforehand, so the answer arrives during subscribe itself, without
        // any fragment.
        assertEquals(true, results.get(0));

        // The request repeats READ_SMS and includes the granted VIBRATE. The fragment's
        // permissions hold READ_SMS only once, so granted permissions are filtered out and
        // duplicates merged.
        new PermissionRequester(activity).request(Manifest.permission.VIBRATE, Manifest.permission.READ_SMS, Manifest.permission.READ_SMS)
                .subscribe(onResult, onError);
        // Pending transactions are run so the fragment can be found; results still holds one
        // answer, which shows nothing is sent before the user replies.
        activity.getFragmentManager().executePendingTransactions();
        assertEquals(1, results.size());
        PermissionRequester.RequestFragment fragment = (PermissionRequester.RequestFragment) activity.getFragmentManager()
                .findFragmentByTag(PermissionRequester.RequestFragment.class.getName());
        assertArrayEquals(new String[] { Manifest.permission.READ_SMS }, fragment.permissions);
        // The user's denial is fed straight into the fragment; afterwards the answer is false and
        // the fragment has been removed.
        fragment.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_SMS }, new int[] { PackageManager.PERMISSION_DENIED });
        activity.getFragmentManager().executePendingTransactions();
        assertEquals(false, results.get(1));
        assertNull(activity.getFragmentManager().findFragmentByTag(PermissionRequester.RequestFragment.class.getName()));
    }
}
