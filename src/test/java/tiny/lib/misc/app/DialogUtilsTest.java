/*
 * Checks two DialogUtils behaviours under Robolectric. An input dialog opened from a MacroEditText
 * hands its typed text back to that field. A progress task runs its work off the main thread and
 * reports completion on it, with the progress dialog already dismissed. setUp initialises
 * BackgroundExecutor and attaches a set-up activity before each test. The run helper pumps the
 * main looper while it waits on the task's latch, because the completion callback arrives through
 * that looper.
 */
package tiny.lib.misc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import fennevio.apps.blacklist.ui.ScreenDriver;
import fennevio.apps.blacklist.ui.controls.MacroEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import tiny.lib.misc.BackgroundExecutor;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

    private Activity activity;

    @Before
    public void setUp() {
        BackgroundExecutor.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogUtils.attach(activity);
    }

    @Test
    public void inputDialogHandsItsTextToTheListener() {
        final MacroEditText macro = new MacroEditText(activity);
        // Clicking the field opens its input dialog, which is then picked up as the latest
        // AlertDialog that Robolectric has seen.
        macro.performClick();

        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ScreenDriver.find(dialog.getWindow().getDecorView(), EditText.class, null)).setText("Hello $name");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets any work posted by the OK click run before the field's text
        // is checked.
        ShadowLooper.idleMainLooper();

        assertEquals("Hello $name", macro.getText().toString());
    }

    /**
     * Records the thread of each callback in call order, so index 0 is doInBackground's thread and
     * index 1 is onFinished's. The latch lets run() stop waiting as soon as onFinished has run.
     */
    private static class Task extends DialogUtils.Callback {
        final CountDownLatch finished = new CountDownLatch(1);
        final List<Thread> threads = new ArrayList<Thread>();
        final boolean fail;
        Boolean success;

        Task(boolean fail) {
            this.fail = fail;
        }

        @Override
        public void doInBackground(DialogUtils.Holder holder) {
            threads.add(Thread.currentThread());
            // The failure is thrown rather than returned, so the second run checks that an
            // exception in the background work reaches onFinished as success == false.
            if (fail)
                throw new IllegalStateException("failed");
        }

        @Override
        public void onFinished(DialogUtils.Holder holder, boolean success) {
            threads.add(Thread.currentThread());
            this.success = success;
            assertFalse(holder.dialog.isShowing());
            finished.countDown();
        }
    }

    private static Task run(boolean fail) throws InterruptedException {
        final Task task = new Task(fail);
        DialogUtils.runWithProgress(0, android.R.string.ok, true, task, 0, false);
        // At most 500 rounds of idling the main looper and then waiting 10 ms, about 5 s in all.
        // If the looper were never idled, anything posted to it, such as onFinished, would not
        // run. On timeout the task comes back with success still null, so the assertions fail
        // instead of the test hanging.
        for (int i = 0; i < 500 && task.finished.getCount() > 0; i++) {
            ShadowLooper.idleMainLooper();
            task.finished.await(10, TimeUnit.MILLISECONDS);
        }
        return task;
    }

    @Test
    public void progressTaskRunsOffTheMainThreadAndFinishesOnIt() throws InterruptedException {
        final Task task = run(false);
        assertEquals(Boolean.TRUE, task.success);
        assertNotSame(Looper.getMainLooper().getThread(), task.threads.get(0));
        assertSame(Looper.getMainLooper().getThread(), task.threads.get(1));

        // A second task on the same attached activity; its thrown exception must end as a FALSE
        // result, not propagate.
        assertEquals(Boolean.FALSE, run(true).success);
    }
}
