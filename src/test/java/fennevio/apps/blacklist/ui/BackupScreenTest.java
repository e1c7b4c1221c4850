/*
 * Robolectric tests that reach the backup screen through the settings screen, as a user does, and
 * run backup, restore and delete there. The helpers let the main looper and the app's threads run
 * until an expected toast or alert text appears, detect an open ProgressDialog, locate backup
 * files under external storage, and count entry lists from a newly opened database. The first test
 * covers a plain backup whose write fails once, succeeds on retry, is restored with its settings
 * and is then deleted. The second covers an encrypted backup, checking that it is not a plain
 * SQLite file and that a wrong password restores nothing.
 */
package fennevio.apps.blacklist.ui;

import static fennevio.apps.blacklist.ui.ScreenDriver.clickPreference;
import static fennevio.apps.blacklist.ui.ScreenDriver.enter;
import static fennevio.apps.blacklist.ui.ScreenDriver.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.EntryList;
import fennevio.apps.blacklist.db.BlacklistDb;

/**
 * Backup, restore and delete on the backup screen, reached from the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupScreenTest {

    private static BackupActivity openBackup() throws Exception {
        SettingsActivity settings = SettingsScreenTest.openSettings();
        clickPreference(settings, settings.backupPref);
        return ScreenDriver.next(settings);
    }

    /** Lets the app's threads and delayed posts run until a toast or dialog shows this text. */
    private static void awaitText(int text) throws Exception {
        // The looper clock advances 50 ms per round, with 10 ms of real sleep for background
        // threads, for at most 500 rounds; on failure the assertion names the wanted text.
        String wanted = org.robolectric.RuntimeEnvironment.getApplication().getString(text);
        for (int i = 0; i < 500 && !shown(wanted); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(wanted, shown(wanted));
    }

    private static boolean shown(String text) {
        // && binds tighter than ||, so a match is either the latest toast's text or the message of
        // the latest alert dialog while that dialog is showing.
        return text.equals(ShadowToast.getTextOfLatestToast()) || ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static boolean progressShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof ProgressDialog && dialog.isShowing())
                return true;
        return false;
    }

    /** A backup that can't write its file ends in the error toast alone, once its progress is gone. */
    private static void awaitBackupFailed() throws Exception {
        // Waits for the error toast and then for the progress dialog to close; the final check
        // shows that no later toast replaced the error.
        awaitText(R.string.toast_error_backup);
        ScreenDriver.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !progressShown();
            }
        });
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.toast_error_backup), ShadowToast.getTextOfLatestToast());
    }

    private static File backupFile(String name) {
        // Files sit under "data/call_master/" in external storage, for example database.bck and
        // settings.bck.
        return new File(Environment.getExternalStorageDirectory(), "data/call_master/" + name);
    }

    private static int listCount() {
        // The instance is reset so the count comes from the database file on disk, which a restore
        // replaces, rather than from an instance opened earlier.
        BlacklistDb.resetInstance();
        return BlacklistDb.getInstance().entryLists.getAll().size();
    }

    @Test
    public void plainBackupIsRestoredAndTheProgramRestartsThenDeleted() throws Exception {
        EntryList list = ScreenDriver.emptyDatabase().entryLists.create();
        BackupActivity backup = openBackup();
        File database = backupFile("database.bck");
        // A directory at the backup file's path makes the first backup fail; deleting it lets the
        // next backup write the file.
        assertTrue(database.mkdirs());
        clickPreference(backup, backup.backupPref);
        press(DialogInterface.BUTTON_POSITIVE);
        awaitBackupFailed();
        assertTrue(database.delete());

        // These settings are recorded before the backup and changed afterwards, so their values
        // after the restore can only have come from settings.bck.
        AppSettings.setWidgetIconIndex(3);
        AppSettings.setPassword("secret");
        AppSettings.setScheduleOverrideTime(42L);
        AppSettings.setServiceEnabled(false);
        clickPreference(backup, backup.backupPref);
        awaitText(R.string.toast_backup_complete);
        File settings = backupFile("settings.bck");
        assertTrue(database.exists() && settings.exists());

        // Removing the list means the count of 1 after the restore has to come from the backup.
        BlacklistDb.getInstance().entryLists.delete(list);
        AppSettings.setWidgetIconIndex(0);
        AppSettings.setPassword("");
        AppSettings.setScheduleOverrideTime(0L);
        AppSettings.setServiceEnabled(true);
        clickPreference(backup, backup.restorePref);
        press(DialogInterface.BUTTON_POSITIVE);
        // A restore ends with a restart-required message and no progress dialog; confirming that
        // message relaunches the app.
        awaitText(R.string.msg_app_restart_required_backup);
        assertFalse(progressShown());
        press(DialogInterface.BUTTON_POSITIVE);

        ScreenDriver.assertRelaunched();
        assertEquals(1, listCount());
        assertEquals(3, AppSettings.getWidgetIconIndex());
        assertEquals("secret", AppSettings.getPassword());
        assertEquals(42L, AppSettings.getScheduleOverrideTime());
        assertFalse(AppSettings.isServiceEnabled());
        assertTrue(AppSettings.isConfigured());

        clickPreference(backup, backup.deletePref);
        press(DialogInterface.BUTTON_POSITIVE);
        // Delete removes both the database and the settings backup.
        assertFalse(database.exists() || settings.exists());
    }

    @Test
    public void encryptedBackupRefusesAWrongPassword() throws Exception {
        ScreenDriver.emptyDatabase().entryLists.create();
        AppSettings.setWidgetIconIndex(3);
        BackupActivity backup = openBackup();
        clickPreference(backup, backup.encryptPref);
        assertTrue(backupFile("database.bck").mkdirs());
        clickPreference(backup, backup.backupPref);
        press(DialogInterface.BUTTON_POSITIVE);
        // With encryption on, the password is entered twice before the backup runs.
        enter("secret", DialogInterface.BUTTON_POSITIVE);
        enter("secret", DialogInterface.BUTTON_POSITIVE);
        awaitBackupFailed();
        assertTrue(backupFile("database.bck").delete());
        clickPreference(backup, backup.backupPref);
        enter("secret", DialogInterface.BUTTON_POSITIVE);
        enter("secret", DialogInterface.BUTTON_POSITIVE);
        awaitText(R.string.toast_backup_complete);
        // Read as ISO-8859-1, every byte becomes one character; the absence of "SQLite format"
        // shows the file is not a plain database.
        assertFalse(new String(java.nio.file.Files.readAllBytes(backupFile("database.bck").toPath()), "ISO-8859-1").contains("SQLite format"));

        ScreenDriver.emptyDatabase();
        AppSettings.setWidgetIconIndex(0);
        clickPreference(backup, backup.restorePref);
        press(DialogInterface.BUTTON_POSITIVE);
        awaitText(R.string.msg_enter_password);
        enter("wrong", DialogInterface.BUTTON_POSITIVE);
        // A wrong password shows the error, closes the progress dialog and leaves the emptied
        // database at zero lists.
        awaitText(R.string.message_error_wrong_password);
        assertFalse(progressShown());
        assertEquals(0, listCount());

        clickPreference(backup, backup.restorePref);
        press(DialogInterface.BUTTON_POSITIVE);
        awaitText(R.string.msg_enter_password);
        enter("secret", DialogInterface.BUTTON_POSITIVE);
        awaitText(R.string.msg_app_restart_required_backup);
        // The right password restores both the entry list and the widget icon setting.
        assertEquals(1, listCount());
        assertEquals(3, AppSettings.getWidgetIconIndex());
    }
}
