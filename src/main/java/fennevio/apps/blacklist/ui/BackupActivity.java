/*
 * Backs up the app's database and settings into two files under the external storage root,
 * optionally encrypted with a user password, and restores them. Preference clicks lead through
 * confirmation and password dialogs to worker runnables. Each worker's progress dialog is shown
 * before ThreadUtils.runInBackground starts it; the worker does the file I/O and hands dismissal,
 * toasts and alerts back through BackgroundExecutor.post. Restore first reads the database file to
 * choose the encrypted or plain path. After a restore it offers a restart that schedules
 * MainActivity with AlarmManager and kills the process.
 */
package fennevio.apps.blacklist.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.Toast;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.ProfileListManager;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.phone.PhoneManager;
import fennevio.apps.blacklist.ui.base.DialogHelper;
import fennevio.apps.blacklist.ui.base.PlainBaseActivity;
import fennevio.apps.blacklist.utils.crypto.StreamEncrypter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import tiny.lib.log.AppLog;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.annotations.PreferenceField;
import tiny.lib.misc.annotations.PreferencesXml;
import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.app.DialogUtils;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.misc.utils.ThreadUtils;
import tiny.lib.sorm.DatabaseProvider;

@InjectLayout(resId = R.layout.generic_list_activity)
@PreferencesXml(sharedPreferences = "blacklist", resId = R.xml.backup_preferences)
public class BackupActivity extends PlainBaseActivity {

    /**
     * Relative to the external storage root; getBackupFile adds the prefix. Restore reads this
     * file's contents to decide whether the backup is encrypted.
     */
    private static final String BACKUP_FILENAME = "data/call_master/database.bck";

    /**
     * Written after the database file in both backup paths, deleted together with it, and skipped
     * on restore when it does not exist.
     */
    private static final String BACKUP_SETTINGS_FILENAME = "data/call_master/settings.bck";

    /**
     * Read only when a backup starts; restore ignores this checkbox and detects encryption from
     * the file itself.
     */
    @PreferenceField(resId = R.string.cfg_encrypt_backups, clickListener = true)
    CheckBoxPreference encryptPref;

    /**
     * The three action preferences are matched by reference identity in onPreferenceClick, not by
     * key.
     */
    @PreferenceField(resId = R.string.virt_cfg_backup_data, clickListener = true)
    Preference backupPref;

    @PreferenceField(resId = R.string.virt_cfg_restore_data, clickListener = true)
    Preference restorePref;

    @PreferenceField(resId = R.string.virt_cfg_delete_backup, clickListener = true)
    Preference deletePref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the title and help menu are set here; the preference list comes from the class
        // annotations.
        actionBar.setTitle(R.string.pref_backup_data_title);
        actionBar.setMenu(R.menu.menu_help);
    }

    /**
     * Builds the intent used to open this screen, through the library helper rather than a
     * Context.
     */
    public static Intent newIntent() {
        return IntentUtils.createIntent(BackupActivity.class);
    }


    @Override
    public boolean onPreferenceClick(final Preference preference) {
        // Only the database file's existence triggers the overwrite prompt; an orphan settings
        // file alone is overwritten without asking.
        if (backupPref == preference) {
            File backupFile = getBackupFile(BACKUP_FILENAME);
            if (backupFile.exists()) {
                DialogUtils.createAlert(0, R.string.msg_bakcup_exists, true,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // BUTTON1 is the first label passed, R.string.yes, so only that
                                // button starts the backup.
                                if (DialogInterface.BUTTON1 == which) {

                                    if (encryptPref.isChecked())
                                        startBackup(true);
                                    else
                                        startBackup(false);

                                }
                            }
                        }, R.string.yes, R.string.no
                ).show();
            } else {
                // With no earlier backup, the checkbox value goes straight to startBackup without
                // a prompt.
                if (encryptPref.isChecked())
                    startBackup(true);
                else
                    startBackup(false);
            }
        } else if (restorePref == preference) {

            // Restore always asks first, because it replaces the current database and settings.
            DialogUtils.createAlert(0, R.string.msg_restore_backup_prompt, true,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (DialogInterface.BUTTON1 == which) {

                                startRestore();

                            }
                        }
                    }, R.string.yes, R.string.no
            ).show();

        } else if (deletePref == preference) {

            showDeleteConfirm();

        }

        // The base class result is returned for every preference, including the three handled
        // above.
        return super.onPreferenceClick(preference);
    }

    /**
     * On "yes", deletes the database and the settings backup independently: each is removed only
     * if it exists, and a failed delete is only logged, with no message to the user.
     */
    private void showDeleteConfirm() {

        DialogUtils.createAlert(0, R.string.msg_delete_backup, true,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON1: {
                                File backupFile = getBackupFile(BACKUP_FILENAME);

                                if (backupFile.exists()) {
                                    if (!backupFile.delete())
                                        AppLog.warn("WTF! Delete! I say DELEEEETEEEE!");
                                }

                                backupFile = getBackupFile(BACKUP_SETTINGS_FILENAME);

                                if (backupFile.exists()) {
                                    if (!backupFile.delete())
                                        AppLog.warn("WTF! Delete! I say DELEEEETEEEE!");
                                }

                            }
                            case DialogInterface.BUTTON2:
                        }

                    }
                }, R.string.yes, R.string.no
        ).show();
    }

    /**
     * The encrypted path asks for the password twice. An empty first entry or a mismatched second
     * entry shows an error alert and ends the flow without retrying, so only a matching non-empty
     * password reaches backupEncrypted.
     */
    private void startBackup(boolean encrypted) {
        if (encrypted) {

            DialogHelper.createPasswordDialog(R.string.title_password, R.string.msg_enter_password_backup, null, false, new DialogUtils.InputListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, final String originalKey) {
                    if (!StringUtils.isEmpty(originalKey)) {

                        DialogHelper.createPasswordDialog(R.string.title_password, R.string.message_password_confirm, null, false, new DialogUtils.InputListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, String key) {
                                // originalKey is captured from the first dialog; equals returns
                                // false for a null or different second entry.
                                if (originalKey.equals(key)) {
                                    backupEncrypted(originalKey);
                                } else {
                                    DialogHelper.createAlert(0, R.string.message_error_wrong_confirm, true,
                                            (DialogInterface.OnClickListener) null,
                                            R.string.ok
                                    ).show();
                                }
                            }
                        }, R.string.ok).show();
                    } else {
                        DialogHelper.createAlert(0, R.string.message_error_password_empty, true,
                                (DialogInterface.OnClickListener) null,
                                R.string.ok
                        ).show();
                    }
                }
            }, R.string.ok).show();
        } else {
            backupPlain();
        }
    }


    private void backupPlain() {
        // Shown on the calling (UI) thread before the worker starts; the worker only reaches it
        // through posted runnables.
        final ProgressDialog progress = DialogHelper.createProgressDialog(0, R.string.msg_backup_data, true, false);
        progress.show();

        ThreadUtils.runInBackground(new Runnable() {

            @Override
            public void run() {
                boolean failed = false;
                try {
                    // The fixed two-second pause keeps the progress dialog on screen at least that
                    // long before any file is written.
                    Thread.sleep(2000);
                    File backupFile = getBackupFile(BACKUP_FILENAME);
                    // The database is written first by DatabaseProvider to the absolute path; if
                    // this throws, the settings file is not rewritten and any earlier settings
                    // backup stays in place.
                    DatabaseProvider.getInstance().backup(backupFile.getAbsolutePath());

                    backupFile = getBackupFile(BACKUP_SETTINGS_FILENAME);
                    FileOutputStream backupOutputStream = new FileOutputStream(backupFile);
                    AppSettings.save(backupOutputStream);
                    backupOutputStream.close();
                } catch (Exception e) {
                    // The error toast is posted rather than shown directly from the worker thread;
                    // the flag also stops the completion toast below.
                    failed = true;
                    BackgroundExecutor.post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(BackgroundExecutor.getContext(), R.string.toast_error_backup, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // Copied into a final local so the posted runnable can read it.
                final boolean succeeded = !failed;

                // This runs whether or not the backup threw, so the progress dialog is always
                // dismissed; the completion toast shows only when nothing threw.
                BackgroundExecutor.post(new Runnable() {

                    @Override
                    public void run() {
                        // Exceptions from dismissing the dialog or showing the toast are caught
                        // here, so a closed screen does not crash the posted runnable.
                        try {
                            progress.dismiss();
                            if (succeeded)
                                Toast.makeText(BackgroundExecutor.getContext(), R.string.toast_backup_complete, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
    }


    /**
     * Same sequence as backupPlain, but both files are written through StreamEncrypter wrappers
     * built from the same password, so one password restores both files.
     */
    private void backupEncrypted(final String key) {
        final ProgressDialog progress = DialogHelper.createProgressDialog(0, R.string.msg_backup_data, true, false);
        progress.show();

        ThreadUtils.runInBackground(new Runnable() {

            @Override
            public void run() {
                boolean failed = false;
                try {
                    Thread.sleep(2000);
                    File backupFile = getBackupFile(BACKUP_FILENAME);
                    FileOutputStream backupOutputStream = new FileOutputStream(backupFile);

                    StreamEncrypter encrypter = new StreamEncrypter(key);
                    OutputStream encryptedOutputStream = encrypter.encryptStream(backupOutputStream);

                    // The database is streamed into the encrypting wrapper instead of being copied
                    // to a path, with null as the second argument.
                    DatabaseProvider.getInstance().backupStream(encryptedOutputStream, null);

                    backupFile = getBackupFile(BACKUP_SETTINGS_FILENAME);
                    backupOutputStream = new FileOutputStream(backupFile);

                    // The settings file gets its own encrypter instance from the same key,
                    // independent of the database stream.
                    encrypter = new StreamEncrypter(key);
                    encryptedOutputStream = encrypter.encryptStream(backupOutputStream);

                    AppSettings.save(encryptedOutputStream);
                    backupOutputStream.close();
                } catch (Exception e) {
                    failed = true;
                    BackgroundExecutor.post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(BackgroundExecutor.getContext(), R.string.toast_error_backup, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                final boolean succeeded = !failed;

                BackgroundExecutor.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            progress.dismiss();
                            if (succeeded)
                                Toast.makeText(BackgroundExecutor.getContext(), R.string.toast_backup_complete, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
    }


    /**
     * Opens the database backup only to test whether it is encrypted, then switches to the UI
     * thread to either ask for a password or run restorePlain. If the file is missing or
     * unreadable, the exception is caught here and no dialog or message follows.
     */
    private void startRestore() {
        ThreadUtils.runInBackground(new Runnable() {

            @Override
            public void run() {
                try {
                    File backupFile = resolveBackupFile(BACKUP_FILENAME);

                    FileInputStream backupStream = new FileInputStream(backupFile);

                    // The probe consumes bytes, so the stream is closed in both branches and each
                    // restore method reopens the file from its start.
                    if (StreamEncrypter.isEncryptedStream(backupStream)) {

                        backupStream.close();

                        BackgroundExecutor.post(new Runnable() {

                            @Override
                            public void run() {
                                // Dialogs must be built on the UI thread, hence this posted
                                // runnable instead of creating it in the worker.
                                DialogHelper.createPasswordDialog(
                                        R.string.password_protect_title, R.string.msg_enter_password,
                                        null,
                                        false,
                                        new DialogUtils.InputListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which,
                                                                final String password) {
                                                if (!StringUtils.isEmpty(password)) {
                                                    // Posted so restoreEncrypted runs after this click
                                                    // callback returns; it shows its own progress dialog
                                                    // and starts its own worker.
                                                    BackgroundExecutor.post(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            restoreEncrypted(password);
                                                        }
                                                    });
                                                } else {
                                                    // An empty password ends the restore here; the user
                                                    // has to tap restore again.
                                                    DialogHelper.createAlert(0,
                                                            R.string.message_error_password_empty, true,
                                                            (DialogInterface.OnClickListener) null,
                                                            R.string.ok
                                                    ).show();
                                                }
                                            }
                                        },
                                        R.string.ok
                                ).show();
                            }
                        });
                    } else {
                        backupStream.close();

                        BackgroundExecutor.post(new Runnable() {

                            @Override
                            public void run() {
                                restorePlain();
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Decrypts and restores the database, resets BlacklistDb, notifies the phone service, then
     * decrypts and loads the settings file if it exists. A wrong password leaves current data
     * untouched and shows an alert; any other failure shows a generic error. Only a run without
     * exceptions reaches promptRestart.
     */
    private void restoreEncrypted(final String key) {
        final ProgressDialog progress = DialogHelper.createProgressDialog(0, R.string.msg_restore_data, true, false);
        progress.show();

        ThreadUtils.runInBackground(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    File backupFile = resolveBackupFile(BACKUP_FILENAME);
                    backupFile.getParentFile().mkdirs();

                    FileInputStream backupStream = new FileInputStream(backupFile);
                    StreamEncrypter encrypter = new StreamEncrypter(key);
                    InputStream decryptedStream = encrypter.decryptStream(backupStream);

                    // decryption yields no stream when the password is wrong
                    if (decryptedStream == null) {
                        BackgroundExecutor.post(new Runnable() {

                            @Override
                            public void run() {
                                progress.dismiss();
                                DialogHelper.createAlert(0, R.string.message_error_wrong_password, true,
                                        (DialogInterface.OnClickListener) null,
                                        R.string.ok
                                ).show();
                            }
                        });

                        return;
                    }

                    // The database is replaced here; a later failure while loading settings still
                    // leaves this restored database in place.
                    DatabaseProvider.getInstance().restoreStream(decryptedStream);
                    // Called right after the database is replaced and before anything below reads
                    // BlacklistDb.
                    BlacklistDb.resetInstance();

                    // The config_changed action reaches the phone service twice: here right after
                    // the database restore, and again below after the settings are loaded.
                    startService(PhoneManager.createActionIntent("config_changed"));

                    decryptedStream.close();

                    backupFile = resolveBackupFile(BACKUP_SETTINGS_FILENAME);
                    if (backupFile.exists()) {
                        FileInputStream settingsStream = new FileInputStream(backupFile);
                        // Reuses the encrypter built from the same key, which matches how
                        // backupEncrypted encrypted both files with one password.
                        decryptedStream = encrypter.decryptStream(settingsStream);
                        AppSettings.load(decryptedStream);
                        settingsStream.close();
                    }

                    BackgroundExecutor.sendIntent(PhoneManager.createActionIntent("config_changed"));
                    BackgroundExecutor.post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                progress.dismiss();
                            } catch (Exception e) {
                            }
                        }
                    });

                    // The original database file stream is closed last, after the decrypted
                    // wrapper was closed above.
                    backupStream.close();
                } catch (Exception e) {
                    // Any exception, including a failure in the settings step, dismisses the
                    // progress dialog, shows the restore error and returns before promptRestart.
                    AppLog.error("restoreData()", e);

                    BackgroundExecutor.post(new Runnable() {

                        @Override
                        public void run() {
                            progress.dismiss();
                            DialogHelper.buildDialog(null, getString(R.string.msg_error_resotring), true, null, R.string.ok).show();
                        }
                    });

                    return;
                }

                // Reached only when decryption succeeded and nothing threw.
                promptRestart();
            }
        });
    }


    /**
     * Joins the external storage root, the separator and the relative name, for example root + "/"
     * + "data/call_master/database.bck". It creates the parent directories on every call,
     * including during restore and delete, and ignores the mkdirs result.
     */
    private File getBackupFile(String filename) {
        File backupFile = new File(Environment.getExternalStorageDirectory()
                + File.separator + filename);
        backupFile.getParentFile().mkdirs();

        return backupFile;
    }

    /**
     * Restore goes through this name but gets exactly the same file that backup writes.
     */
    private File resolveBackupFile(String filename) {
        return getBackupFile(filename);
    }

    /**
     * Restores the database from the file path, resets BlacklistDb, makes the first stored profile
     * active, loads the settings file if present and notifies the phone service. The progress
     * dialog is dismissed from the finally block on both success and failure.
     */
    private void restorePlain() {
        final ProgressDialog progress = DialogHelper.createProgressDialog(0, R.string.msg_restore_data, true, false);
        progress.show();

        ThreadUtils.runInBackground(new Runnable() {

            @Override
            public void run() {

                try {

                    Thread.sleep(2000);

                    File backupFile = resolveBackupFile(BACKUP_FILENAME);

                    DatabaseProvider.getInstance().restore(backupFile.getAbsolutePath());

                    BlacklistDb.resetInstance();

                    ProfileListManager activeProfile = null;
                    // Guards against an empty profile list. For example, with profiles stored in
                    // the order 5 then 7, profile 5 becomes active; with none, the active profile
                    // is left unchanged.
                    if (BlacklistDb.getInstance().profiles.getAll().size() > 0)
                        activeProfile = BlacklistDb.getInstance().profiles.getAll().get(0);

                    if (null != activeProfile)
                        AppSettings.setActiveProfileId(BlacklistDb.getInstance().profiles.getAll().get(0).profile._id, false);

                    // Settings are loaded after the active profile was set, so values in the
                    // settings file are applied last.
                    backupFile = resolveBackupFile(BACKUP_SETTINGS_FILENAME);
                    if (backupFile.exists()) {
                        FileInputStream settingsStream = new FileInputStream(backupFile);
                        AppSettings.load(settingsStream);

                        settingsStream.close();
                    }

                    // Unlike restoreEncrypted, this path notifies the phone service only once,
                    // after settings are loaded.
                    startService(PhoneManager.createActionIntent("config_changed"));
                } catch (Exception e) {
                    AppLog.error("restoreData()", e);

                    BackgroundExecutor.post(new Runnable() {

                        @Override
                        public void run() {
                            DialogHelper.buildDialog(null, getString(R.string.msg_error_resotring), true,
                                    null, R.string.ok
                            ).show();
                        }
                    });

                    return;
                } finally {
                    // Runs even after the catch block's return, so the error dialog and the
                    // dismissal are posted in that order.
                    BackgroundExecutor.post(new Runnable() {

                        @Override
                        public void run() {
                            progress.dismiss();
                        }
                    });
                }

                // Reached only on success, since the catch block returns first.
                promptRestart();
            }


        });
    }

    /**
     * Posted with a 200 ms delay so the restart prompt appears after the progress dialog's
     * dismissal, which was posted first. The only button is "restart"; closing the alert any other
     * way leaves the process running with the restored data.
     */
    private void promptRestart() {
        BackgroundExecutor.postDelayed(new Runnable() {

            @Override
            public void run() {
                DialogHelper.createAlert(0,
                        R.string.msg_app_restart_required_backup, true,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if (which == DialogInterface.BUTTON1) {
                                    // schedule a relaunch and kill the process so the restored data is reloaded
                                    final Intent intent = MainActivity.newIntent();
                                    // NEW_TASK is required because the PendingIntent starts the
                                    // activity from the application context, not from an activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // CLEAR_TASK together with NEW_TASK replaces the old back
                                    // stack with a fresh MainActivity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                    // Request code 0 and flags 0 produce a plain one-shot activity
                                    // launch for the alarm.
                                    PendingIntent pendingIntent = PendingIntent.getActivity(BackgroundExecutor.getContext(), 0, intent, 0);

                                    ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pendingIntent);

                                    // The alarm must be registered before this call, because
                                    // nothing in this process runs afterwards; about one second
                                    // later the system fires it and starts MainActivity in a new
                                    // process.
                                    Process.killProcess(Process.myPid());
                                }
                            }
                        },
                        R.string.restart).show();
            }
        }, 200);
    }
}
