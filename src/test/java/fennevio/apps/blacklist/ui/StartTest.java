/*
 * Runs the app from its launcher activity through the permission grant, root check and daemon
 * start up to the main menu, then checks the menu's state. In one test it also checks that each
 * button opens its screen. launch, open and show share the StartedServices instance, whose run and
 * await drive background work between steps. They also share the shots counter, which numbers the
 * pictures in the order show is called. dialog and text find alerts only by visible text. tearDown
 * kills the daemon after each test, so every test starts it again.
 */
package fennevio.apps.blacklist.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.phone.StartedServices;
import tiny.lib.misc.app.ContextTracker;
import tiny.lib.phone.daemon.service.PhoneDaemonManager;
import tiny.lib.phone.device.StandInPhone;

/**
 * The run: the program starts as the launcher starts it, on the stand-in phone, which grants root:
 * StartActivity, MainActivity, its permission request, root check and daemon start, up to the
 * main menu. Each screen reached is printed as its visible text and saved as
 * target/screens/TEST/NN-name.png. -Dcall=NUMBER rings the phone, -Dsms=NUMBER (with -Dtext=...)
 * sends it an SMS; the daemon's answer is printed and the app's log shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StartedServices.HostClock.class)
public class StartTest {
    /**
     * BUTTONS and the screens array in mainMenuButtonsOpenTheirScreens are matched by index, so
     * both must keep the same order.
     */
    private static final int[] BUTTONS = { R.id.btn_quick_add, R.id.btn_logs, R.id.btn_profiles, R.id.btn_lists, R.id.btn_schedules, R.id.btn_settings };
    private final StartedServices services = new StartedServices();
    @Rule
    public final TestName test = new TestName();
    /**
     * JUnit builds a new instance for each test method, so picture numbering restarts at 01 in
     * every test.
     */
    private int shots;

    @After
    public void tearDown() {
        // Kills the daemon the launch started, so the next test's launch has to start it again and
        // sees its start dialog.
        PhoneDaemonManager.getInstance().killService();
    }

    /** Without the key, as a user who has not bought it: the trial has expired. */
    @Test
    public void launcherReachesTheMainMenu() throws Exception {
        final MainActivity main = launch();
        assertSame(main, ContextTracker.getCurrent());
        assertSame(main.findViewById(R.id.btn_logs), main.logsBtn);
        assertNotNull(main.tooltipView);
        for (int id : BUTTONS)
            assertTrue(main.findViewById(id).isShown());
        // Without the key installed, the trial-expired alert must be showing over the main menu.
        assertNotNull(dialog(main.getString(R.string.trial_expired_pessage)));

        // The call and SMS steps run only when -Dcall or -Dsms is set, and their outcomes are
        // printed, not asserted.
        final String caller = System.getProperty("call");
        if (caller != null) {
            final String key = StandInPhone.ring(caller);
            // The poll ends once the daemon has given an answer for this ring's key.
            services.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return StandInPhone.callAnswer(key) != null;
                }
            });
            System.out.println("call from " + caller + ": " + StandInPhone.callAnswer(key));
        }
        final String sender = System.getProperty("sms");
        if (sender != null) {
            final int id = StandInPhone.receiveSms(sender, System.getProperty("text", "Hello"));
            services.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return StandInPhone.smsDelivered(id) != null;
                }
            });
            // smsDelivered stays null until it is decided; afterwards true prints delivered and
            // false prints swallowed.
            System.out.println("SMS from " + sender + ": " + (StandInPhone.smsDelivered(id) ? "delivered" : "swallowed"));
        }
        if (caller != null || sender != null)
            show("log", open(LogActivity.createIntent(main)));
    }

    /** With the key, which the test installs: the main menu's buttons open their screens. */
    @Test
    public void mainMenuButtonsOpenTheirScreens() throws Exception {
        // The key is installed before launch, so the trial alert must not appear.
        ScreenDriver.installKey();
        final MainActivity main = launch();
        assertNull(dialog(main.getString(R.string.trial_expired_pessage)));

        final Class<?>[] screens = { QuickAddActivity.class, LogActivity.class, ProfilesActivity.class, ListsActivity.class, SchedulesActivity.class, SettingsActivity.class };
        for (int i = 0; i < BUTTONS.length; i++) {
            main.findViewById(BUTTONS[i]).performClick();
            // getNextStartedActivity takes the intent this click queued, so each button's screen
            // is read in turn; finishing it keeps it out of the next round.
            final Activity screen = open(shadowOf(main).getNextStartedActivity());
            assertEquals(screens[i], screen.getClass());
            show(screens[i].getSimpleName(), screen);
            screen.finish();
        }
        ScreenDriver.clickAction(main, R.id.btn_rate);
        // The rate action opens the store page of the app's own package.
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
    }

    /**
     * From the launcher to the main menu, on the stand-in phone with its SMS service, call log,
     * SMS store and contacts: the user grants the permissions asked for and confirms
     * the daemon's start.
     */
    private MainActivity launch() throws Exception {
        StartedServices.standInPhone();
        final Application app = RuntimeEnvironment.getApplication();
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, StartActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Activity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
        // StartActivity finishes itself at once after starting MainActivity, whose intent is read
        // from the shadow.
        assertTrue(start.isFinishing());
        final MainActivity main = (MainActivity) open(shadowOf(start).getNextStartedActivity());

        // The permission request arrives as an intent started for a result. The test grants the
        // named permissions in the shadow application, then replies with a results array of zeros
        // (PERMISSION_GRANTED), as a user would who accepts them all.
        final Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        final String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        show("permissions", main);
        System.out.println("asks for " + Arrays.toString(names) + "\n");
        shadowOf(app).grantPermissions(names);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));

        // The daemon starts in the background, so the test polls until the alert with the success
        // message is shown; only then are slot 0's state and the root flag checked.
        final String started = main.getString(R.string.wizardPageDaemonDetectSuccess);
        services.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog(started) != null;
            }
        });
        assertEquals(1, PhoneDaemonManager.getInstance().getSlotState(0));
        assertTrue(AppSettings.isRootChecked());
        show("daemon-started", main);
        // OK leads to the main screen, which tells the blocking service to load its configuration
        dialog(started).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenDriver.idle();
        assertEquals("config_changed", shadowOf(app).peekNextStartedService().getAction());
        // Lets the service handle config_changed before the main menu is captured.
        services.run();
        show("main-menu", main);
        return main;
    }

    private Activity open(final Intent intent) throws Exception {
        assertNotNull(intent);
        // Builds the activity class the intent names through setup (create, start, resume,
        // visible), then runs the services so work started on launch has happened. A null intent
        // fails the assertion above.
        final Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        services.run();
        return activity;
    }

    /** The alert shown with the message. */
    private static AlertDialog dialog(final String message) {
        // Dialogs shown earlier stay in getShownDialogs, so closed ones are skipped; the first
        // showing AlertDialog whose visible text contains the message is returned, or null if
        // there is none.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog instanceof AlertDialog && text(dialog.getWindow().getDecorView(), new StringBuilder()).indexOf(message) >= 0)
                return (AlertDialog) dialog;
        return null;
    }

    /**
     * Walks the view tree depth first and adds each visible, non-empty TextView's text with a
     * newline. An invisible or gone view hides its whole subtree, because the walk returns before
     * its children. It returns the builder it was given, so calls can be chained.
     */
    private static StringBuilder text(final View view, final StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /**
     * Prints the screen's visible text and that of its dialogs, and saves its picture with the
     * dialogs drawn over it.
     */
    private void show(final String name, final Activity activity) throws Exception {
        final View decor = activity.getWindow().getDecorView();
        final StringBuilder out = text(decor, new StringBuilder());
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            // A dialog's context may be a wrapper, such as a theme wrapper; unwrapping down to the
            // first Activity lets only this screen's dialogs be printed and drawn.
            while (owner instanceof ContextWrapper && !(owner instanceof Activity))
                owner = ((ContextWrapper) owner).getBaseContext();
            if (!dialog.isShowing() || owner != activity)
                continue;
            final View window = dialog.getWindow().getDecorView();
            text(window, out.append("-- dialog --\n"));
            // Each dialog first darkens everything drawn so far with translucent black, so a
            // second dialog dims the first again.
            canvas.drawColor(0x99000000);
            canvas.save();
            // Centres the dialog window on the picture, for example a 400-wide window on a
            // 480-wide screen is moved 40 to the right.
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        // The pre-increment makes the first picture 01, and %02d pads the number to two digits so
        // the files sort in the order they were taken.
        final File file = new File("target/screens/" + test.getMethodName(), String.format("%02d-%s.png", ++shots, name));
        // The mkdirs result is ignored, so a folder that cannot be created shows up as
        // FileOutputStream failing.
        file.getParentFile().mkdirs();
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("== " + name + " (" + file + ")\n" + out);
    }
}
