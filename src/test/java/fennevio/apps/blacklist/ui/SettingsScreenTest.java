/*
 * Drives the settings screen through clicks on its preferences and checks what each click changes:
 * stored settings, the window, started services, dialogs and the call log. openSettings takes the
 * same path a user takes, so every test starts from the main screen's settings action. Tests that
 * need call screening build a BlockingEngineTest and call setUp before anything else. They call
 * tearDown in a finally block, so the engine's state does not carry into the next test even when
 * an assertion fails.
 */
package fennevio.apps.blacklist.ui;

import static fennevio.apps.blacklist.ui.ScreenDriver.clickPreference;
import static fennevio.apps.blacklist.ui.ScreenDriver.dialog;
import static fennevio.apps.blacklist.ui.ScreenDriver.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.CallLog;
import android.view.WindowManager;
import android.widget.SeekBar;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.actions.ActionType;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.phone.BlockingEngineTest;
import fennevio.apps.blacklist.phone.StartedServices;
import fennevio.apps.blacklist.utils.NumberEntry;
import tiny.lib.log.AppLog;
import tiny.lib.phone.calls.CallAction;
import tiny.lib.phone.device.StandInPhoneBook;

/**
 * The settings screen as reached from the main screen's action bar.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * Permissions are granted before the main screen starts, and the settings screen is then taken
     * as the activity that clicking the settings action started from it.
     */
    static SettingsActivity openSettings() throws Exception {
        ScreenDriver.grantPermissions();
        MainActivity main = ScreenDriver.startMain();
        ScreenDriver.clickAction(main, R.id.btn_settings);
        return ScreenDriver.next(main);
    }

    @Test
    public void serviceSwitchedOffLetsBlockedCallsThrough() throws Exception {
        BlockingEngineTest engine = new BlockingEngineTest();
        engine.setUp();
        try {
            // A Block action on the list chain makes BLOCKED a number that would be refused, so
            // the Allow answer below only means something because of this step.
            engine.addAction(engine.listChain, ActionType.Block);
            SettingsActivity settings = openSettings();
            // The enabled switch starts on, since one click turns it off; the engine then lets the
            // blocked number through, which shows it honours the switch.
            clickPreference(settings, settings.prefEnabled);
            assertFalse(AppSettings.isServiceEnabled());
            assertEquals(CallAction.Allow, engine.answerTo(BlockingEngineTest.BLOCKED));
        } finally {
            engine.tearDown();
        }
    }

    @Test
    public void privatizingLogsMovesBlockedCallsOutOfTheSystemLog() throws Exception {
        BlockingEngineTest engine = new BlockingEngineTest();
        engine.setUp();
        try {
            // Only BLOCKED matches the list chain, so only its call is expected to leave the call
            // log while the second logged call stays, which is why the wait ends at a count of 1.
            engine.addAction(engine.listChain, ActionType.PrivateConversation);
            logCall(BlockingEngineTest.BLOCKED);
            logCall("+4930111222");
            SettingsActivity settings = openSettings();
            clickPreference(settings, settings.prefPrivatize);
            // Under Robolectric SystemClock.sleep moves the clock on instead of blocking, and the
            // idle that follows runs whatever that made due.
            SystemClock.sleep(500);
            ScreenDriver.idle();
            final AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
            // Each poll fires the next elapsed-realtime alarm aimed at a service, because the
            // shadow alarm manager never fires alarms by itself; the poll ends once one call is
            // left.
            engine.services.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    ShadowAlarmManager.ScheduledAlarm clean = shadowOf(alarms).peekNextScheduledAlarm();
                    if (clean != null && clean.type == AlarmManager.ELAPSED_REALTIME && clean.operation.isService())
                        shadowOf(alarms).fireAlarm(clean);
                    return engine.phone.count("calls") == 1;
                }
            });
        } finally {
            engine.tearDown();
        }
    }

    /**
     * Logs an incoming call (type 1 is CallLog.Calls.INCOMING_TYPE) at the current time through
     * the application's content resolver, so it lands in the same call log the phone's
     * count("calls") reads.
     */
    private static void logCall(String number) {
        ContentValues call = new ContentValues();
        call.put("number", number);
        call.put("type", 1);
        call.put("date", System.currentTimeMillis());
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    @Test
    public void schedulesSwitchTellsTheService() throws Exception {
        SettingsActivity settings = openSettings();
        // Services started while the screen opened are cleared first, so getNextStartedService
        // returns the one this click starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        clickPreference(settings, settings.prefSchedulesEnabled);
        assertTrue(AppSettings.isSchedulesEnabled());
        // The service learns about the new setting through a start with the config_changed action.
        assertEquals("config_changed", shadowOf(settings).getNextStartedService().getAction());
    }

    @Test
    public void digitSliderSetsHowManyDigitsNumbersShare() throws Exception {
        SettingsActivity settings = openSettings();
        clickPreference(settings, settings.comparisonPref);
        SeekBar bar = (SeekBar) shadowOf(dialog()).getView().findViewById(R.id.library_seek_value);
        // Progress 0 is reported straight to the preference as if the user had dragged the bar,
        // and Cancel must then throw it away.
        settings.comparisonPref.onProgressChanged(bar, 0, true);
        press(DialogInterface.BUTTON_NEGATIVE);
        // reopened and confirmed untouched, it keeps the stored 7 digits
        clickPreference(settings, settings.comparisonPref);
        press(DialogInterface.BUTTON_POSITIVE);
        // The stored count of 7 keeps the last seven digits of "0123456789", which gives
        // "3456789".
        assertEquals("3456789", NumberEntry.normalizeNumber("0123456789"));

        clickPreference(settings, settings.comparisonPref);
        bar = (SeekBar) shadowOf(dialog()).getView().findViewById(R.id.library_seek_value);
        // The same progress 0, confirmed with OK this time, stores the slider's lowest value;
        // "6789" shows that this is 4 digits, the last four of "0123456789".
        settings.comparisonPref.onProgressChanged(bar, 0, true);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("6789", NumberEntry.normalizeNumber("0123456789"));
    }

    @Test
    public void fullscreenAppliesToTheScreen() throws Exception {
        SettingsActivity settings = openSettings();
        clickPreference(settings, settings.prefFullscreen);
        assertTrue((settings.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void themeChangeRestartsTheProgram() throws Exception {
        SettingsActivity settings = openSettings();
        clickPreference(settings, settings.themePref);
        // Item 1 of the theme list is the one stored as AppTheme.Dark, as the check below shows.
        shadowOf(dialog()).clickOnItem(1);
        ScreenDriver.idle();
        // The restart prompt appears only after a delay, so the clock is moved on between two idle
        // passes before the dialog's message is read.
        SystemClock.sleep(200);
        ScreenDriver.idle();
        assertEquals(settings.getString(R.string.msg_app_restart_required), shadowOf(dialog()).getMessage());
        // OK both keeps the new theme in the shared preferences and relaunches the program.
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals("AppTheme.Dark", settings.getPreferenceManager().getSharedPreferences().getString(settings.getString(R.string.cfg_app_theme), null));
        ScreenDriver.assertRelaunched();
    }

    @Test
    public void localeChangeRestartCanBePostponed() throws Exception {
        SettingsActivity settings = openSettings();
        clickPreference(settings, settings.forceLocalePref);
        SystemClock.sleep(200);
        ScreenDriver.idle();
        assertEquals(settings.getString(R.string.msg_app_restart_required), shadowOf(dialog()).getMessage());
        // The negative button postpones the restart: the checkbox keeps its new state and the
        // process is not killed.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(settings.forceLocalePref.isChecked());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void clearRecentCallsEmptiesTheCallLog() throws Exception {
        // The phone book is taken before the call is logged, and no button is pressed after the
        // click, so clearing is expected to happen with no confirmation.
        StandInPhoneBook phone = StartedServices.standInPhone();
        logCall("+4930111222");
        SettingsActivity settings = openSettings();
        clickPreference(settings, settings.clearRecentPref);
        assertEquals(0, phone.count("calls"));
        assertEquals(settings.getString(R.string.msgFrequentCallsCleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearOfferHistoryForgetsDeclinedNumbers() throws Exception {
        // One saved notify number gives the clear something to remove; the deletion finishes in
        // the background, so ScreenDriver.await polls until getAll is empty.
        final BlacklistDb db = ScreenDriver.emptyDatabase();
        db.notifyNumbers.create().notifyNumber.save();
        SettingsActivity settings = openSettings();
        clickPreference(settings, settings.clearOfferHistoryPref);
        press(DialogInterface.BUTTON_POSITIVE);
        ScreenDriver.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return db.notifyNumbers.getAll().isEmpty();
            }
        });
    }

    @Test
    public void debugLogIsSentThroughAChooser() throws Exception {
        SettingsActivity settings = openSettings();
        // These three entries cover a tagged warning with a format argument, an error with a
        // throwable, and an untagged entry.
        AppLog.warn("Tag", "blocked %s", "555-0100");
        AppLog.error("failed", new IllegalStateException("boom"));
        // a format with one String argument, not a tag and a message
        AppLog.info("found: %s", "Work");
        clickPreference(settings, settings.prefSendDebugLog);
        // The click starts a chooser that wraps an ACTION_SEND, and its text holds the log as
        // lines of level letter, slash, tag, colon and message.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("W/Tag: blocked 555-0100"));
        assertTrue(text, text.contains("IllegalStateException: boom"));
        // An entry written without a tag appears under AppLog.defaultTag.
        assertTrue(text, text.contains("I/" + AppLog.defaultTag + ": found: Work"));
    }

    @Test
    public void buyKeyOpensTheStoreUntilTheKeyIsInstalled() throws Exception {
        // The activity is built directly after AppSettings.init and not reached through
        // openSettings, so the buy preference is present, and its click opens the store page for
        // the key package.
        AppSettings.init(RuntimeEnvironment.getApplication());
        SettingsActivity trial = Robolectric.buildActivity(SettingsActivity.class, SettingsActivity.createIntent()).setup().get();
        ScreenDriver.idle();
        clickPreference(trial, trial.buyKeyPref);
        assertEquals("market://details?id=fennevio.apps.blacklist.key", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // The same preference is missing from a screen reached through openSettings, the path
        // every other test here uses.
        SettingsActivity full = openSettings();
        assertNull(full.findPreference(full.getString(R.string.virt_cfg_buy_pro)));
    }
}
