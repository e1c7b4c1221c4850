/*
 * Drives the hidden mode settings screen the way a user would: it opens the screen from the main
 * settings, clicks its preferences and answers its dialogs. It then checks the side effects:
 * component enable states in the package manager, values stored in AppSettings, and the messages
 * of the dialogs shown. openHidden is the shared entry point of every test, enabled reads a
 * component's state, and answerPassword fills the prompt that protected screens show. The tests on
 * protected screens store a password and then enable the gate, because enabling it with no
 * password stored is refused with an error.
 */
package fennevio.apps.blacklist.ui;

import static fennevio.apps.blacklist.ui.ScreenDriver.clickPreference;
import static fennevio.apps.blacklist.ui.ScreenDriver.dialog;
import static fennevio.apps.blacklist.ui.ScreenDriver.enter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.ui.hidden.FakeActivity2;
import fennevio.apps.blacklist.ui.widgets.ProfileChangeWidgetProvider;

/**
 * The hidden mode screens, reached from the settings: launcher icon, password, disguise, widget.
 */
@RunWith(RobolectricTestRunner.class)
public class HiddenModeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opens settings through SettingsScreenTest's helper and clicks the hidden mode entry; the
     * value returned is the screen that click started, as ScreenDriver.next yields it.
     */
    private static HiddenModeSettingsActivity openHidden() throws Exception {
        SettingsActivity settings = SettingsScreenTest.openSettings();
        clickPreference(settings, settings.hiddenPref);
        return ScreenDriver.next(settings);
    }

    /**
     * Both the default and the explicitly enabled state count as enabled; only an explicit disable
     * returns false, so a component never touched reads as enabled.
     */
    private boolean enabled(Class<?> component) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, component)) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    /** Answers the password dialog that the screen shows, as the user types it. */
    private void answerPassword(String password) {
        // Finds the prompt by its message among all dialogs shown so far and keeps the last match
        // that is still showing, so the reboot notice and older prompts are skipped. If none
        // matches, found stays null and the next line throws.
        String asked = app.getString(R.string.msg_enter_password);
        AlertDialog found = null;
        for (android.app.Dialog shown : ShadowAlertDialog.getShownDialogs())
            if (shown instanceof AlertDialog && shown.isShowing() && asked.equals(shadowOf((AlertDialog) shown).getMessage()))
                found = (AlertDialog) shown;
        ((EditText) shadowOf(found).getView()).setText(password);
        // Pressing the positive button and then idling lets the screen check the typed text and
        // finish or stay open before the test asserts.
        found.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenDriver.idle();
    }

    @Test
    public void hidingFromTheLauncherDisablesTheIcon() throws Exception {
        HiddenModeSettingsActivity hidden = openHidden();
        // The first click hides the launcher icon and warns that a reboot is needed; the second
        // click below turns the icon back on, so the preference toggles.
        clickPreference(hidden, hidden.hidePref);
        assertEquals(app.getString(R.string.message_reboot_required), shadowOf(dialog()).getMessage());
        assertFalse(enabled(StartActivity.class));

        clickPreference(hidden, hidden.hidePref);
        assertTrue(enabled(StartActivity.class));
    }

    @Test
    public void passwordIsSetThenChangedOnlyWithTheCurrentOneAndAConfirmation() throws Exception {
        HiddenModeSettingsActivity hidden = openHidden();
        clickPreference(hidden, hidden.enablePassPref);
        assertEquals(app.getString(R.string.message_error_no_password), shadowOf(dialog()).getMessage());
        assertFalse(AppSettings.isPasswordEnabled());

        // A first password is asked twice, once as the new value and once as the confirmation; no
        // current password is asked while none exists.
        clickPreference(hidden, hidden.passPref);
        enter("1234", DialogInterface.BUTTON_POSITIVE);
        enter("1234", DialogInterface.BUTTON_POSITIVE);
        assertEquals("1234", AppSettings.getPassword());

        // Once a password exists, a change asks for the current one first, and a wrong answer ends
        // the chain with an error.
        clickPreference(hidden, hidden.passPref);
        enter("0000", DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.message_error_wrong_password), shadowOf(dialog()).getMessage());

        // Right current password, then a new one and a different confirmation: the error is shown
        // and the stored password stays 1234.
        clickPreference(hidden, hidden.passPref);
        enter("1234", DialogInterface.BUTTON_POSITIVE);
        enter("5678", DialogInterface.BUTTON_POSITIVE);
        enter("5679", DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.message_error_wrong_confirm), shadowOf(dialog()).getMessage());
        assertEquals("1234", AppSettings.getPassword());

        // With a password now stored, the same toggle that failed at the start succeeds.
        clickPreference(hidden, hidden.enablePassPref);
        assertTrue(AppSettings.isPasswordEnabled());
    }

    @Test
    public void protectedScreensAskForThePassword() throws Exception {
        // Stored directly, without the dialogs, since only the gate is under test here.
        AppSettings.setPassword("1234");
        HiddenModeSettingsActivity hidden = openHidden();
        clickPreference(hidden, hidden.enablePassPref);

        MainActivity refused = Robolectric.buildActivity(MainActivity.class, MainActivity.newIntent()).setup().get();
        ScreenDriver.idle();
        // A wrong answer finishes the protected screen instead of showing it.
        answerPassword("0000");
        assertTrue(refused.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.newIntent()).setup().get();
        ScreenDriver.idle();
        answerPassword("1234");
        assertFalse(main.isFinishing());

        // the main screen hands the password on: the logs open without asking again
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        main.logsBtn.performClick();
        Activity logs = ScreenDriver.next(main);
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(logs.isFinishing());
    }

    @Test
    public void dialingTheLaunchNumberOpensTheProgramBehindItsPassword() throws Exception {
        AppSettings.setPassword("1234");
        HiddenModeSettingsActivity hidden = openHidden();
        clickPreference(hidden, hidden.enablePassPref);
        // Turns on launch by dialing, then sets the number that triggers it through the text
        // dialog.
        clickPreference(hidden, hidden.findPreference("dial_launch"));
        clickPreference(hidden, hidden.findPreference("dial_launch_number"));
        enter("#777", DialogInterface.BUTTON_POSITIVE);

        // A one-slot array lets the anonymous receiver write back; it starts as an empty string,
        // so the null check below can only pass if the app's receiver cleared the result data.
        final String[] result = { "" };
        Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "#777");
        // The ordered broadcast carries the dialed number as its initial result data, and the
        // final receiver runs last and sees what the app's receiver left there; for an outgoing
        // call, null result data means the call is not placed.
        app.sendOrderedBroadcast(call, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, "#777", null);
        ScreenDriver.idle();
        assertNull(result[0]);

        // The app's receiver started MainActivity from the application; that intent is used to
        // build the screen, which then asks for the password like any other launch.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        ScreenDriver.idle();
        answerPassword("0000");
        assertTrue(main.isFinishing());
    }

    @Test
    public void screenGoingOffLocksTheOpenScreen() throws Exception {
        HiddenModeSettingsActivity hidden = openHidden();
        // Turns on locking when the screen goes off; the broadcast below is the one the system
        // sends when the display turns off.
        clickPreference(hidden, hidden.findPreference("lock_on_screen_off"));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ScreenDriver.idle();
        assertTrue(hidden.isFinishing());
    }

    @Test
    public void launcherDisguiseLeavesOnlyTheChosenIcon() throws Exception {
        HiddenModeSettingsActivity hidden = openHidden();
        // Choosing index 2 in the disguise list stores that index, enables the matching alias
        // FakeActivity2, disables StartActivity and shows the reboot notice.
        clickPreference(hidden, hidden.obfuscationPref);
        ObfuscationSetupActivity disguise = ScreenDriver.next(hidden);
        clickPreference(disguise, disguise.launcherPref);
        shadowOf(dialog()).clickOnItem(2);
        ScreenDriver.idle();

        assertEquals(2, AppSettings.getLauncherAliasIndex());
        assertTrue(enabled(FakeActivity2.class));
        assertFalse(enabled(StartActivity.class));
        assertEquals(app.getString(R.string.message_reboot_required), shadowOf(dialog()).getMessage());

        // the disguise is the launcher's only entry and starts the app as StartActivity does
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
        assertEquals(1, launchers.size());
        assertEquals(FakeActivity2.class.getName(), launchers.get(0).activityInfo.name);
        // Started the way a launcher would start it; the alias finishes itself and hands on to
        // MainActivity.
        Activity launched = Robolectric.buildActivity(FakeActivity2.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, FakeActivity2.class.getName())).setup().get();
        assertTrue(launched.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(launched).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hidingTheWidgetDisablesItsProvider() throws Exception {
        HiddenModeSettingsActivity hidden = openHidden();
        // Hiding the widget both disables the provider component and clears the flag that the
        // provider reports.
        clickPreference(hidden, hidden.hideWidgetPref);
        assertFalse(enabled(ProfileChangeWidgetProvider.class));
        assertFalse(ProfileChangeWidgetProvider.isWidgetEnabled());
    }
}
