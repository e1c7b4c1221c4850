/*
 * Settings for keeping the app out of sight: hiding its launcher entry, password protection, the
 * password itself, and whether the profile-change widget is enabled. Changes arrive in
 * onPreferenceChange and clicks in onPreferenceClick. Each returns whether it handled the event,
 * and any preference it does not match goes to PlainBaseActivity. Launcher visibility goes through
 * setLauncherHidden. A new password is entered through promptNewPassword's two chained dialogs,
 * which are guarded by the current password when one exists.
 */
package fennevio.apps.blacklist.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.ui.base.DialogHelper;
import fennevio.apps.blacklist.ui.base.LauncherActivity;
import fennevio.apps.blacklist.ui.base.PlainBaseActivity;
import fennevio.apps.blacklist.ui.widgets.ProfileChangeWidgetProvider;
import fennevio.apps.blacklist.utils.LifecycleStubs;

import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.annotations.PreferenceField;
import tiny.lib.misc.annotations.PreferencesXml;
import tiny.lib.misc.app.DialogUtils;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.misc.utils.StringUtils;

@InjectLayout(value = "R.layout.generic_list_activity")
@PreferencesXml(xml = "R.xml.hidden_preferences", sharedPreferences = "blacklist")
public class HiddenModeSettingsActivity extends PlainBaseActivity {
    @PreferenceField(key = "R.string.cfg_hide_from_launcher", changeListener = true)
    CheckBoxPreference hidePref;

    @PreferenceField(key = "R.string.cfg_password_protect", changeListener = true)
    CheckBoxPreference enablePassPref;

    @PreferenceField(key = "R.string.virt_cfg_password", clickListener = true)
    Preference passPref;

    @PreferenceField(key = "R.string.virt_cfg_obfuscation", clickListener = true)
    Preference obfuscationPref;


    /**
     * The checkbox is the inverse of the widget state: checked means the widget is disabled.
     */
    @PreferenceField(key = "R.string.virt_cfg_obfuscation_hide_widget", changeListener = true)
    CheckBoxPreference hideWidgetPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar.setMenu(R.menu.menu_help);
        actionBar.setTitle(R.string.title_hidden);

        // The checkbox is set from the widget provider's real state rather than from the stored
        // preference.
        hideWidgetPref.setChecked(!ProfileChangeWidgetProvider.isWidgetEnabled());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean handled = true;

        if (preference == enablePassPref) {
            // Turning protection on while no password is stored shows an error and rejects the
            // change.
            if (Boolean.class.cast(newValue) && StringUtils.isEmpty(AppSettings.getPassword())) {
                DialogHelper.createAlert(0, R.string.message_error_no_password, true, (DialogInterface.OnClickListener) null,
                        R.string.ok).show();
                handled = false;
            } else {
                // When protection is turned on, the launcher alias follows the stored hide
                // setting. When it is turned off, the alias is always enabled. For example, with
                // the hide setting true, turning protection on disables the alias and turning it
                // off enables it again.
                if (Boolean.class.cast(newValue)) {
                    if (AppSettings.isLauncherHidden()) {
                        setLauncherHidden(true);
                    } else {
                        setLauncherHidden(false);
                    }
                } else {
                    setLauncherHidden(false);
                }
            }
        } else if (preference == hidePref) {
            // The reboot notice is tied to a don't-show-again key. The alias is changed whether or
            // not the notice is shown.
            DialogHelper.showDontShowDialog(R.string.information, R.string.message_reboot_required,
                    R.string.cfg_show_dialog_hide_launcher, null);
            setLauncherHidden((Boolean) newValue);
        } else if (preference == hideWidgetPref) {
            // The checkbox value is inverted: checked disables the widget, unchecked enables it,
            // and a null value enables it.
            ProfileChangeWidgetProvider.setWidgetEnabled(newValue != null ? !(Boolean) newValue : true);
        } else {
            handled = super.onPreferenceChange(preference, newValue);
        }

        return handled;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean handled = true;

        if (preference == passPref) {
            // If a password is already stored, the user must first enter it; empty or wrong input
            // shows an error and stops there. If none is stored, the new-password dialogs open
            // directly.
            if (!StringUtils.isEmpty(AppSettings.getPassword())) {
                DialogHelper.createPasswordDialog(R.string.title_password, R.string.message_current_password, null, true,
                        new DialogUtils.InputListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, String value) {
                                if (StringUtils.isEmpty(value) || !value.equals(AppSettings.getPassword())) {
                                    DialogHelper.createAlert(0, R.string.message_error_wrong_password, true,
                                            (DialogInterface.OnClickListener) null, R.string.ok).show();
                                } else {
                                    promptNewPassword();
                                }
                            }
                        }, R.string.ok).show();
            } else {
                promptNewPassword();
            }
        } else {
            // Opening the setup screen does not count as handling the click; the base class's
            // result is returned.
            if (preference == obfuscationPref) {
                startActivity(ObfuscationSetupActivity.createIntent());
            }

            handled = super.onPreferenceClick(preference);
        }

        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        LifecycleStubs.onResume();
        super.onStop();

    }

    /**
     * Asks for the new password, then opens a second dialog to confirm it. The password is saved
     * when the confirmation equals the first entry. On a mismatch an error alert is shown and the
     * stored password stays as it was.
     */
    private void promptNewPassword() {
        DialogHelper.createPasswordDialog(R.string.title_password, R.string.message_new_password, null, true,
                new DialogUtils.InputListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, final String inputFirst) {
                        DialogHelper.createPasswordDialog(R.string.title_confirmation, R.string.message_password_confirm,
                                null, true, new DialogUtils.InputListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which, final String inputSecond) {
                                        if (inputSecond == null || inputSecond.equals(inputFirst)) {
                                            AppSettings.setPassword(inputSecond);
                                        } else {
                                            DialogHelper.createAlert(0, R.string.message_error_wrong_confirm, true,
                                                    (DialogInterface.OnClickListener) null, R.string.ok).show();
                                        }
                                    }
                                }, R.string.ok).show();
                    }
                }, R.string.ok).show();
    }

    /**
     * hidden true disables the launcher alias at AppSettings.getLauncherAliasIndex(); false
     * enables it.
     */
    public void setLauncherHidden(Boolean hidden) {
        LauncherActivity.setAliasEnabled(AppSettings.getLauncherAliasIndex(), hidden ? false : true);
    }

    public static Intent createIntent() {
        return IntentUtils.createIntent(HiddenModeSettingsActivity.class);
    }
}
