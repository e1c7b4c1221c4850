package fennevio.apps.blacklist.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.phone.StartedServices;
import tiny.lib.phone.calls.CallAction;
import tiny.lib.phone.device.StandInPhone;

/**
 * The run: the program starts as the launcher starts it, on the stand-in phone (root granted), up
 * to the main menu, whose six buttons open their screens. Each screen is printed as text and saved
 * as target/screens/NN-name.png. -Dcall=NUMBER rings the phone, -Dsms=NUMBER (-Dtext=...) sends it
 * an SMS; the answer is printed and the app's log shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    private final StartedServices services = new StartedServices();
    private int shots;

    @Test
    public void launcherReachesTheMainMenuWhoseButtonsOpenTheirScreens() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        final Application app = RuntimeEnvironment.getApplication();
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, StartActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Activity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        assertTrue(start.isFinishing());
        final MainActivity main = (MainActivity) open(shadowOf(start).getNextStartedActivity());

        // the user grants what the app asks for
        final Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        final String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        show("permissions", main);
        shadowOf(app).grantPermissions(names);
        final int[] granted = new int[names.length];
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, granted));

        // the root check and the daemon start wizard, until the wizard tells its result
        final AlertDialog result = awaitDialog(main.getString(R.string.wizardPageDaemonDetectSuccess));
        show("daemon-started", main);
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        services.run();
        show("main-menu", main);

        final int[] buttons = { R.id.btn_quick_add, R.id.btn_logs, R.id.btn_profiles, R.id.btn_lists, R.id.btn_schedules, R.id.btn_settings };
        final Class<?>[] screens = { QuickAddActivity.class, LogActivity.class, ProfilesActivity.class, ListsActivity.class, SchedulesActivity.class, SettingsActivity.class };
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            final Activity screen = open(shadowOf(main).getNextStartedActivity());
            assertEquals(screens[i], screen.getClass());
            show(screens[i].getSimpleName(), screen);
            screen.finish();
        }

        final String caller = System.getProperty("call");
        if (caller != null) {
            final String key = StandInPhone.ring(caller);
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
            System.out.println("SMS from " + sender + ": " + (StandInPhone.smsDelivered(id) ? "delivered" : "swallowed"));
        }
        if (caller != null || sender != null) {
            main.findViewById(R.id.btn_logs).performClick();
            show("log", open(shadowOf(main).getNextStartedActivity()));
        }
    }

    private Activity open(final Intent intent) throws Exception {
        assertNotNull(intent);
        final Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        services.run();
        return activity;
    }

    private AlertDialog awaitDialog(final String message) throws Exception {
        final AlertDialog[] found = new AlertDialog[1];
        try { services.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Dialog dialog : ShadowDialog.getShownDialogs())
                    if (dialog.isShowing() && dialog instanceof AlertDialog && text(dialog.getWindow().getDecorView(), new StringBuilder()).indexOf(message) >= 0)
                        found[0] = (AlertDialog) dialog;
                return found[0] != null;
            }
        }); } finally {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) System.out.println("DIALOG " + dialog.isShowing() + " " + text(dialog.getWindow().getDecorView(), new StringBuilder()));}
        return found[0];
    }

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
     * Prints the screen's visible text, its dialogs' after it, and saves its picture with the
     * dialogs drawn in its middle.
     */
    private void show(final String name, final Activity activity) throws Exception {
        final View decor = activity.getWindow().getDecorView();
        final StringBuilder out = text(decor, new StringBuilder());
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing() || dialog.getOwnerActivity() != null && dialog.getOwnerActivity() != activity)
                continue;
            final View window = dialog.getWindow().getDecorView();
            text(window, out.append("-- dialog --\n"));
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        final File file = new File("target/screens", String.format("%02d-%s.png", ++shots, name));
        file.getParentFile().mkdirs();
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("== " + name + " (" + file + ")\n" + out);
    }
}
