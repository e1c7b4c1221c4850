/*
 * Helpers shared by the UI tests for reaching screens and acting on them under Robolectric.
 * startMain and fromMain install the key, set the settings and open the main screen. next and
 * answer move between activities through the intents each one recorded. The tap, click and dialog
 * helpers end with idle, so queued main-looper work runs before the test looks. await and the
 * helpers built on it poll for the results of background work, and emptyDatabase wipes every table
 * before a test.
 */
package fennevio.apps.blacklist.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.db.BlacklistDb;
import tiny.lib.misc.actionbar.ActionBarView;
import tiny.lib.sorm.Database;
import tiny.lib.sorm.DatabaseProvider;

/**
 * Opens the rule screens as a user reaches them: the key package installed, the main screen
 * started, its button clicked and the screen it starts built from the intent it sent.
 */
public final class ScreenDriver {
    private ScreenDriver() {
    }

    /** Empties every table: the database outlives a test, and each test starts from none. */
    static BlacklistDb emptyDatabase() {
        Database db = DatabaseProvider.getDatabase();
        // Table names come from sqlite_master, skipping SQLite's own tables and android_metadata;
        // only rows are deleted, so the schema stays.
        Cursor tables = db.query("sqlite_master", new String[] { "name" }, "type = 'table' AND name NOT LIKE 'sqlite%' AND name <> 'android_metadata'", null, null);
        while (tables.moveToNext())
            db.delete(tables.getString(0), null, null);
        tables.close();
        // Dropping the cached instance makes the one returned read the emptied tables.
        BlacklistDb.resetInstance();
        return BlacklistDb.getInstance();
    }

    /** The user bought the key: its package is installed. */
    public static void installKey() {
        PackageInfo key = new PackageInfo();
        key.packageName = "fennevio.apps.blacklist.key";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(key);
    }

    /** The user granted every permission that the app asks for. */
    public static void grantPermissions() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Grants exactly the permissions the package requests, as read with GET_PERMISSIONS.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** The main screen, with the key installed and root checked before. */
    public static MainActivity startMain() {
        installKey();
        // Settings are in place before the activity is built, so MainActivity sees root as already
        // checked from creation on.
        AppSettings.init(RuntimeEnvironment.getApplication());
        AppSettings.setRootChecked(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Clicks a button of the main screen and opens the screen that it starts. */
    static Activity fromMain(int buttonId) {
        MainActivity main = startMain();
        main.findViewById(buttonId).performClick();
        return next(main);
    }

    /** Builds the activity that from started last, with the intent it sent. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each start can be
        // followed once; null means no start and fails the test.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        try {
            // The class comes from the intent's component, and the cast to the caller's type is
            // unchecked.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands a result back to the screen that asked for it. */
    static void answer(Activity from, int resultCode, Intent data) {
        // The intent recorded for startActivityForResult is handed back with the result, so
        // onActivityResult matches it to its request.
        Intent sent = shadowOf(from).getNextStartedActivityForResult().intent;
        shadowOf(from).receiveResult(sent, resultCode, data);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the main looper until the app's background work has done what was asked. */
    public static void await(Callable<Boolean> done) throws Exception {
        // Up to 1000 rounds of running the looper and sleeping 10 ms, about ten seconds;
        // background threads progress during the sleep, and what they post to the main thread runs
        // in idle.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        // A condition still false after the last round fails the test here.
        assertTrue(done.call());
    }

    static ListView awaitRows(final ListView list, final int count) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count must match exactly, so extra rows keep waiting until the time runs
                // out.
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
        return list;
    }

    static void clickAction(Activity activity, int itemId) {
        // Action items are looked up in the app's ActionBarView found in the window, not in a
        // platform menu.
        actionBar(activity.getWindow().getDecorView()).findItemView(itemId).performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first ActionBarView in child order, or null when there
     * is none.
     */
    static ActionBarView actionBar(View view) {
        if (view instanceof ActionBarView)
            return (ActionBarView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionBarView bar = actionBar(((ViewGroup) view).getChildAt(i));
                if (bar != null)
                    return bar;
            }
        return null;
    }

    /** Picks an item of the row's context menu, as a long press and a choice do. */
    static void contextItem(Activity activity, final ListView list, final int position, int itemId) {
        RoboMenuItem item = new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // The position serves as both position and id, so code reading either gets the row
                // index.
                return new AdapterView.AdapterContextMenuInfo(list, position, position);
            }
        };
        // The activity's handler is called directly; no menu is built or shown.
        activity.onContextItemSelected(item);
        idle();
    }

    /** Clicks a view of a list row, such as its advanced buttons. */
    static void clickInRow(ListView list, int position, int viewId) {
        // getView with a null convertView builds a fresh row; the click reaches whatever listener
        // the adapter set on it, and the row on screen is left as it was.
        list.getAdapter().getView(position, null, list).findViewById(viewId).performClick();
        idle();
    }

    /** Taps the preference's row on its screen. */
    static void clickPreference(PreferenceActivity activity, Preference preference) {
        ListView list = activity.getListView();
        // Rows are matched by identity, and every row holding the preference is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == preference)
                shadowOf(list).performItemClick(i);
        idle();
    }

    /** The program restarted: the main screen's relaunch is set as an alarm and the process ended. */
    static void assertRelaunched() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        boolean relaunch = false;
        // Any alarm whose PendingIntent starts an activity with an intent naming MainActivity
        // counts as the relaunch.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            relaunch |= alarm.operation.isActivity() && MainActivity.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(relaunch);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** The text of a view of a list row as the row is drawn, once the row's loaded data shows it. */
    static String awaitShown(final ListView list, final int position, final int viewId) throws Exception {
        final TextView[] view = new TextView[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The row is rebuilt on every round, so the view reflects data loaded since the
                // last one.
                view[0] = (TextView) list.getAdapter().getView(position, null, list).findViewById(viewId);
                return view[0].getVisibility() == View.VISIBLE;
            }
        });
        return view[0].getText().toString();
    }

    static void tapRow(ListView list, int position) {
        shadowOf(list).performItemClick(position);
        idle();
    }

    /** Chooses a line of the popup menu shown last. */
    static void choosePopup(int position) {
        // The click goes through the popup's own list with a null view and the position used as
        // the id too.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView().performItemClick(null, position, position);
        idle();
    }

    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** Types into the latest input dialog and presses one of its buttons. */
    static void enter(String text, int button) {
        AlertDialog dialog = dialog();
        ((EditText) find(shadowOf(dialog).getView(), EditText.class, null)).setText(text);
        press(button);
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** The first view of the type within the view, with the text when one is given. */
    public static View find(View view, Class<?> type, String text) {
        // When text is given, the type must be TextView or a subclass, since the match casts to
        // it; the view itself is checked before its children, depth-first.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString())))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
