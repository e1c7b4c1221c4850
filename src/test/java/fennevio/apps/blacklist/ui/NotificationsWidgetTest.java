/*
 * Tests drive the settings screens for the persistent notification, the event notifications and
 * the home-screen widget, then check what the NotificationManager and AppWidgetManager shadows
 * show. A BlockingEngineTest instance is used as a fixture: its setUp and tearDown run around each
 * test, its services.run() carries out pending service work so notifications and the widget
 * refresh, and answerTo feeds it a blocked call. Screens are reached as a user reaches them, from
 * settings through the notifications or widget screen.
 */
package fennevio.apps.blacklist.ui;

import static fennevio.apps.blacklist.ui.ScreenDriver.clickPreference;
import static fennevio.apps.blacklist.ui.ScreenDriver.dialog;
import static fennevio.apps.blacklist.ui.ScreenDriver.enter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.actions.ActionType;
import fennevio.apps.blacklist.cache.EntryList;
import fennevio.apps.blacklist.cache.ProfileListManager;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.RawActionChainItem;
import fennevio.apps.blacklist.db.raw.RawLogItem;
import fennevio.apps.blacklist.db.raw.RawNotificationSettings;
import fennevio.apps.blacklist.notifications.NotificationIcon;
import fennevio.apps.blacklist.phone.BlockingEngineTest;
import fennevio.apps.blacklist.ui.widgets.ProfileChangeDialog;
import fennevio.apps.blacklist.ui.widgets.ProfileChangeWidgetProvider;
import tiny.lib.sorm.DatabaseProvider;

/**
 * The persistent and the event notification as their settings screens make them, and the widget.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The engine fixture runs its own setUp after the database is emptied, so the chains it builds
     * exist in every test.
     */
    private final BlockingEngineTest engine = new BlockingEngineTest();

    @Before
    public void setUp() throws Exception {
        ScreenDriver.emptyDatabase();
        engine.setUp();
    }

    @After
    public void tearDown() {
        engine.tearDown();
    }

    private static <T extends Activity> T openFromNotifications(boolean persistent) throws Exception {
        // Goes from settings to the notifications screen and then to the persistent setup or the
        // event setup, as the flag picks; the result type follows the caller's variable.
        SettingsActivity settings = SettingsScreenTest.openSettings();
        clickPreference(settings, settings.notificationsPref);
        NotificationsSettingsActivity screen = ScreenDriver.next(settings);
        clickPreference(screen, persistent ? screen.persistPref : screen.eventNotifyPref);
        return ScreenDriver.next(screen);
    }

    private static Intent startedBy(View view) {
        // Idling after the click lets posted work run, so the next started activity recorded by
        // the application shadow is the one this click started.
        view.performClick();
        ScreenDriver.idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void persistentNotificationShowsItsIconTextColourAndClickTarget() throws Exception {
        PersistentNotificationSetupActivity setup = openFromNotifications(true);
        // Turns the persistent notification on, then takes item 1 of the icon dialog and item 1 of
        // the click-action dialog; the asserts below expect icon 1 of NotificationIcon.getAll()
        // and a click that opens LogActivity.
        clickPreference(setup, setup.persistentPref);
        clickPreference(setup, setup.iconPref);
        shadowOf(dialog()).clickOnItem(1);
        clickPreference(setup, setup.clickActionPref);
        shadowOf(dialog()).clickOnItem(1);
        ScreenDriver.idle();
        clickPreference(setup, setup.customTextPref);
        clickPreference(setup, setup.persistentTitlePref);
        enter("All calm", DialogInterface.BUTTON_POSITIVE);
        clickPreference(setup, setup.textColorPref);
        enter("#ff0000ff", DialogInterface.BUTTON_POSITIVE);
        // The sleep gives a delayed refresh time to fall due; idling and services.run then carry
        // it out, so notification 16 shows the new settings.
        SystemClock.sleep(200);
        ScreenDriver.idle();
        engine.services.run();

        Notification shown = shadowOf(notifications).getNotification(16);
        assertEquals(NotificationIcon.getAll().get(1).resId, shown.icon);
        assertEquals(LogActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // Applying the notification's RemoteViews inflates its custom layout, so the title's text
        // and colour can be read: "#ff0000ff" becomes 0xff0000ff.
        TextView title = (TextView) shown.contentView.apply(app, null).findViewById(R.id.title);
        assertEquals("All calm", title.getText().toString());
        assertEquals(0xff0000ff, title.getCurrentTextColor());
    }

    @Test
    public void eventNotificationClickClearsTheNotifications() throws Exception {
        // A notification settings row titled "Blocked"; setInt(3, ...) on the Notification action
        // below links the action to this row by its id.
        RawNotificationSettings type = BlacklistDb.getInstance().notificationSettings.create(DatabaseProvider.getDatabase());
        type.callTitle = "Blocked";
        type.save();
        engine.addAction(engine.listChain, ActionType.Block);
        RawActionChainItem notify = engine.addAction(engine.listChain, ActionType.Notification);
        notify.setInt(3, type._id);
        notify.save();
        EventNotifySettingsActivity setup = openFromNotifications(false);
        clickPreference(setup, setup.eventNotifyPref);
        // Item 2 of the event-notify dialog stores "clear" as the notification action.
        shadowOf(dialog()).clickOnItem(2);
        ScreenDriver.idle();
        assertEquals("clear", AppSettings.getNotificationAction());

        engine.answerTo(BlockingEngineTest.BLOCKED);
        engine.services.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(notifications).size() == 1;
            }
        });
        // Sending the one notification's content intent has to remove every notification, which is
        // what "clear" stands for here.
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        engine.services.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(notifications).size() == 0;
            }
        });
    }

    @Test
    public void widgetShowsTheProfileStateAndUnreadCountAndOpensWhatItsSettingsSay() throws Exception {
        // Three app log rows, so the widget's small counter reads "3".
        for (int i = 0; i < 3; i++)
            new RawLogItem().save();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        View widget = widgets.getViewFor(widgets.createWidget(ProfileChangeWidgetProvider.class, R.layout.profile_change_widget_1x1));

        assertEquals(AppSettings.getActiveProfile().profile.name, ((TextView) widget.findViewById(R.id.widget_profile_name)).getText().toString());
        assertEquals("3", ((TextView) widget.findViewById(R.id.widget_unread_counter_small)).getText().toString());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.ic_state).getVisibility());

        // by default it opens the quick profile switch; the switch reaches the widget and the persistent notification
        app.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(app.getString(R.string.cfg_hidden_persistent), true).commit();
        // A second profile "Night" linked to a "Sales team" list, so the quick switch shows it
        // with the subtitle "Lists: Sales team".
        ProfileListManager night = BlacklistDb.getInstance().profiles.create();
        night.profile.name = "Night";
        night.profile.save();
        EntryList sales = BlacklistDb.getInstance().entryLists.create();
        sales.list.name = "Sales team";
        sales.list.save();
        night.createEntry(DatabaseProvider.getDatabase(), sales);
        ProfileChangeDialog quick = Robolectric.buildActivity(ProfileChangeDialog.class, startedBy(widget.findViewById(R.id.app_icon))).setup().get();
        // The quick switch lists its header rows and then the two profiles; the last row is Night.
        ListView rows = ScreenDriver.awaitRows(quick.getListView(), quick.getListView().getHeaderViewsCount() + 2);
        assertEquals("Lists: Sales team", ScreenDriver.awaitShown(rows, rows.getCount() - 1, R.id.tv_subtitle_1));
        ScreenDriver.tapRow(rows, rows.getCount() - 1);
        assertEquals(night.profile._id, AppSettings.getActiveProfileId());
        // The switch only reaches the widget and the notification once the services run.
        engine.services.run();
        assertEquals("Night", ((TextView) widget.findViewById(R.id.widget_profile_name)).getText().toString());
        assertTrue(shadowOf(shadowOf(notifications).getNotification(16)).getContentText().toString().contains("Night"));

        WidgetSettingsActivity setup = ScreenDriver.next(fromSettingsWidget());
        clickPreference(setup, setup.clickPref);
        // Item 3 of the widget's click setting makes the app icon open LogActivity; the sleep and
        // the second idle let the saved choice reach the widget before the services run.
        shadowOf(dialog()).clickOnItem(3);
        ScreenDriver.idle();
        SystemClock.sleep(500);
        ScreenDriver.idle();
        engine.services.run();
        assertEquals(LogActivity.class.getName(), startedBy(widget.findViewById(R.id.app_icon)).getComponent().getClassName());

        // the quick switch's header rows sweep the logs and turn blocking off; its shortcuts open the logs and the app
        ScreenDriver.tapRow(quickSwitch().getListView(), 5);
        engine.services.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Logs sweeped".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Clearing the recorded services means the peek below sees only what tapping row 1
        // started.
        shadowOf(app).clearStartedServices();
        app.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("show_disabled_icon", true).commit();
        ScreenDriver.tapRow(quickSwitch().getListView(), 1);
        assertFalse(AppSettings.isServiceEnabled());
        assertEquals("config_changed", shadowOf(app).peekNextStartedService().getAction());
        // with "show disabled icon" set, the persistent notification stays and tells that blocking is off
        engine.services.run();
        assertTrue(shadowOf(shadowOf(notifications).getNotification(16)).getContentText().toString().startsWith("Blocking off"));
        assertEquals(LogActivity.class.getName(), startedBy(quickSwitch().findViewById(R.id.btn_open_logs)).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), startedBy(quickSwitch().findViewById(R.id.btn_open_app)).getComponent().getClassName());
    }

    /**
     * Builds and sets up a new quick switch dialog on each call, so each step starts from a screen
     * just set up.
     */
    private static ProfileChangeDialog quickSwitch() {
        return Robolectric.buildActivity(ProfileChangeDialog.class, ProfileChangeDialog.newIntent()).setup().get();
    }

    private static SettingsActivity fromSettingsWidget() throws Exception {
        SettingsActivity settings = SettingsScreenTest.openSettings();
        clickPreference(settings, settings.widgetPref);
        return settings;
    }
}
