/*
 * Builds one intent per screen through the app's own intent factories, resolves each against the
 * manifest, and starts the resolved activity through Robolectric's full lifecycle. For each screen
 * it checks that content is shown, that an action bar exists unless the screen uses the dialog
 * theme, and that every field marked for view or preference injection got a value. Seed rows
 * created first give the factories real ids to pass: a list in the active profile, an action chain
 * and a notify number. A last pass over the manifest fails for any activity that no intent
 * reached, unless it is a LauncherActivity subclass or MainActivity. The spinner system property
 * set by the test is cleared after it.
 */
package fennevio.apps.blacklist.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.actions.ActionType;
import fennevio.apps.blacklist.cache.ActionChain;
import fennevio.apps.blacklist.cache.EntryList;
import fennevio.apps.blacklist.cache.ProfileListManager;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.ui.base.LauncherActivity;
import fennevio.apps.blacklist.ui.widgets.ProfileChangeDialog;
import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.annotations.InjectView;
import tiny.lib.misc.annotations.PreferenceField;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.phone.utils.VersionsActivity;
import tiny.lib.sorm.DatabaseProvider;
import tiny.lib.ui.widget.HelpBase;

/**
 * Each activity of the manifest opens from the intent that the app builds for it, with its
 * layout, every view and preference that it names, and the action bar of a screen's layout.
 */
@RunWith(RobolectricTestRunner.class)
public class EveryScreenOpensTest {

    /**
     * Runs after the test even when it fails, so the JVM-wide spinner property never carries over
     * to other tests run in the same process.
     */
    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void everyActivityOpensFromTheAppsIntent() throws Exception {
        // a spinner set to no item tells of nothing selected, as on a phone
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        final Application app = RuntimeEnvironment.getApplication();
        final BlacklistDb db = BlacklistDb.getInstance();
        final ProfileListManager profile = AppSettings.getActiveProfile();
        // The list is named, saved and attached to the active profile, so the profile list,
        // entries and action screens open on a real row.
        final EntryList list = db.entryLists.create();
        list.list.name = "Spam";
        list.list.save();
        profile.createEntry(DatabaseProvider.getDatabase(), list);
        final ActionChain chain = db.actionChains.create();
        // Only the id of the fresh notify number is kept, because BlockOfferDialog takes it as its
        // sole argument.
        final int offer = db.notifyNumbers.create().notifyNumber._id;

        final List<Intent> intents = new ArrayList<Intent>();
        intents.add(QuickAddActivity.createProfileListIntent(app, profile.profile._id, list.list._id));
        intents.add(LogActivity.createIntent(app));
        intents.add(LogGroupActivity.createIntent(app, "+4930111222", 0));
        intents.add(ProfilesActivity.createIntent(app));
        intents.add(ProfileListActivity.createIntent(app, profile.profile._id));
        intents.add(ListsActivity.createIntent(app, -1));
        intents.add(EntriesListActivity.createIntent(app, list.list._id, profile.profile._id));
        intents.add(SchedulesActivity.createIntent(app));
        intents.add(ScheduleSetupActivity.createIntent(app, -1));
        intents.add(SettingsActivity.createIntent());
        intents.add(TemplatesSettingsActivity.createIntent());
        intents.add(ActionsGroupsActivity.createIntent());
        intents.add(ActionsChainActivity.createIntent(profile.profile._id, list.list._id, chain.chain._id, null));
        // One settings intent per ActionType value, so a value added to the enum adds a screen to
        // this test without further edits.
        for (ActionType type : ActionType.values())
            intents.add(ActionSettingsActivity.createIntent(profile, list, chain.chain._id, null, type));
        intents.add(NotificationTypesActivity.createIntent());
        intents.add(NotificationSettingsActivity.createIntent(-1, null));
        intents.add(SmsTemplatesActivity.newIntent());
        intents.add(BackupActivity.newIntent());
        intents.add(HiddenModeSettingsActivity.createIntent());
        intents.add(ObfuscationSetupActivity.createIntent());
        intents.add(NotificationsSettingsActivity.createIntent());
        intents.add(PersistentNotificationSetupActivity.createIntent());
        intents.add(EventNotifySettingsActivity.createIntent());
        intents.add(WidgetSettingsActivity.createIntent());
        intents.add(DebugActivity.createIntent());
        intents.add(IntentUtils.createIntent(DaemonOptionsActivity.class));
        intents.add(HelpBase.createIntent(Uri.parse("help://MainActivity")));
        intents.add(HelpBase.createIntent(Uri.parse("help://about")));
        intents.add(NumberTestActivity.createIntent());
        intents.add(ContactsPickerActivity.createIntent(app, true));
        intents.add(BlockOfferDialog.newIntent(offer));
        intents.add(ProfileChangeDialog.newIntent());
        intents.add(new Intent(app, NoRooAllowedAlertDialog.class));
        intents.add(new Intent(app, NoRootExistsAlertDialog.class));
        intents.add(IntentUtils.createIntent(VersionsActivity.class));

        // Several intents may resolve to the same class; a set counts each class once for the
        // manifest check at the end.
        final Set<String> opened = new HashSet<String>();
        for (Intent intent : intents) {
            // Resolution goes through the package manager, so the class started is the one the
            // manifest maps the intent to.
            final ComponentName component = intent.resolveActivity(app.getPackageManager());
            final String name = component.getClassName();
            // Dialogs recorded by the previous screen are cleared, so getLatestDialog below can
            // only return one that this screen showed.
            ShadowDialog.reset();
            try {
                // setup() drives the screen through create, start, resume and visible before it is
                // inspected.
                final Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
                // Runs whatever the screen posted to the main looper during setup, so views filled
                // in by posted work are in place before the checks.
                shadowOf(Looper.getMainLooper()).idle();
                final ActivityInfo info = app.getPackageManager().getActivityInfo(component, 0);
                // Screens themed as dialogs and screens without InjectLayout are exempt; any other
                // screen must have an action bar in its decor view.
                if (info.getThemeResource() != R.style.AppTheme_Dialog && activity.getClass().isAnnotationPresent(InjectLayout.class))
                    assertNotNull("action bar", ScreenDriver.actionBar(activity.getWindow().getDecorView()));
                final Dialog dialog = ShadowDialog.getLatestDialog();
                // A screen counts as shown if its content frame has a child or, for a screen that
                // only pops a dialog, if the dialog recorded since the reset is still showing.
                assertTrue("layout", ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0 || dialog != null && dialog.isShowing());
                // Walks the class and each superclass up to, but not including, Activity, since
                // getDeclaredFields skips inherited fields and base screens declare injected ones
                // too.
                for (Class<?> c = activity.getClass(); c != Activity.class; c = c.getSuperclass())
                    for (Field field : c.getDeclaredFields())
                        if (field.isAnnotationPresent(InjectView.class) || field.isAnnotationPresent(PreferenceField.class)) {
                            // Private fields need setAccessible before get; a null means injection
                            // did not find what the field names, and the field name becomes the
                            // failure message.
                            field.setAccessible(true);
                            assertNotNull(field.getName(), field.get(activity));
                        }
                // the library's fragment screen gets its views; with no outdated app it closes itself
                if (activity instanceof VersionsActivity)
                    assertTrue(activity.findViewById(R.id.btnLeft) != null && activity.isFinishing());
                // a preference screen's help item opens its help page
                if (activity instanceof DebugActivity) {
                    ScreenDriver.clickAction(activity, R.id.menu_help);
                    assertEquals("help://DebugActivity", shadowOf(activity).getNextStartedActivity().getDataString());
                }
            } catch (Throwable e) {
                // Any failure, including the asserts above, is rethrown with the class name and
                // the intent's extras, so the report shows which screen and arguments broke.
                throw new AssertionError(name + " " + intent.getExtras(), e);
            }
            // Only screens that passed every check reach this line and are recorded.
            opened.add(name);
        }

        // MATCH_DISABLED_COMPONENTS makes disabled activities part of the list too, so they must
        // also be covered, be LauncherActivity subclasses, or be MainActivity.
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.MATCH_DISABLED_COMPONENTS).activities)
            assertTrue(info.name, opened.contains(info.name) || LauncherActivity.class.isAssignableFrom(Class.forName(info.name)) || info.name.equals(MainActivity.class.getName()));
    }
}
