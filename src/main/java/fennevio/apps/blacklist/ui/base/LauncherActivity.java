/*
 * Serves as the launcher entry point. When it is opened with a data string, it activates the
 * profile whose name matches and closes without showing any UI. Otherwise it forwards to
 * MainActivity and finishes. It also holds a fixed table of launcher aliases, which are subclasses
 * of this activity with their own icon and label, and enables or disables them through
 * PackageManager so that a chosen one is the visible entry.
 */
package fennevio.apps.blacklist.ui.base;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.ProfileListManager;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.phone.PhoneManager;
import fennevio.apps.blacklist.ui.MainActivity;
import fennevio.apps.blacklist.ui.StartActivity;
import fennevio.apps.blacklist.ui.hidden.FakeActivity1;
import fennevio.apps.blacklist.ui.hidden.FakeActivity2;
import fennevio.apps.blacklist.ui.hidden.FakeActivity3;
import fennevio.apps.blacklist.ui.hidden.FakeActivity4;
import fennevio.apps.blacklist.ui.hidden.FakeActivity5;

import java.util.ArrayList;
import java.util.List;

import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.app.BaseActivity;
import tiny.lib.misc.utils.ReadOnlyList;
import tiny.lib.misc.utils.ReadOnlyListWrapper;
import tiny.lib.misc.utils.StringUtils;

public class LauncherActivity extends BaseActivity
{
    /**
     * Order matters: list indices are the ones that setAliasEnabled and enableOnlyAlias take, and
     * index 0 is the regular app icon and name.
     */
    static private List<AppAlias> aliases = new ArrayList<AppAlias>();
    static
    {
        aliases.add(new AppAlias(StartActivity.class, R.drawable.ic_app, R.string.app_name));
        aliases.add(new AppAlias(FakeActivity1.class, R.drawable.ic_fake_1, R.string.label_fake_1));
        aliases.add(new AppAlias(FakeActivity2.class, R.drawable.ic_fake_2, R.string.label_fake_2));
        aliases.add(new AppAlias(FakeActivity3.class, R.drawable.ic_fake_3, R.string.label_fake_3));
        aliases.add(new AppAlias(FakeActivity4.class, R.drawable.ic_fake_4, R.string.label_fake_4));
        aliases.add(new AppAlias(FakeActivity5.class, R.drawable.ic_fake_5, R.string.label_fake_5));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Runs before super.onCreate, so settings are initialised before the base class's creation
        // code runs.
        AppSettings.init(this);
        super.onCreate(savedInstanceState);

        if (getIntent() != null && !StringUtils.isEmpty(getIntent().getDataString()))
        {
            // The data string names a profile to activate
            String data = getIntent().getDataString();
            BlacklistDb db = BlacklistDb.getInstance();
            // Names are compared ignoring case. Each match turns schedules off, makes that profile
            // active and sends a config_changed intent. If several profiles share the name, the
            // last match stays active.
            for (ProfileListManager m : db.profiles.getAll())
            {
                if (data.equalsIgnoreCase(m.profile.name))
                {
                    AppSettings.setSchedulesEnabled(false);
                    AppSettings.setActiveProfileId(m.profile._id, false);
                    BackgroundExecutor.sendIntent(PhoneManager.createActionIntent("config_changed"));
                }
            }
            // Because the activity finishes without starting any screen, a profile switch by data
            // string shows no UI.
            finish();
        }
        else
        {
            Intent intent = MainActivity.newIntent();
            // launchInNewTask chooses between starting a new task and clearing the activities
            // above an existing MainActivity. Either way the launcher then finishes, so it does
            // not stay in the back stack.
            if (AppSettings.launchInNewTask())
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            else
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Describes one launcher alias: the activity component to toggle and the icon and label
     * resources shown for it.
     */
    public static class AppAlias
    {
        public Class<? extends LauncherActivity> activityClass;
        public int iconRes;
        public int labelRes;

        public AppAlias(Class<? extends LauncherActivity> activityClass, int iconRes, int labelRes)
        {
            this.activityClass = activityClass;
            this.iconRes = iconRes;
            this.labelRes = labelRes;
        }
    }

    /**
     * Wraps the shared static list in a ReadOnlyListWrapper instead of handing out the list
     * itself.
     */
    public static ReadOnlyList<AppAlias> getAliases()
    {
        return new ReadOnlyListWrapper<AppAlias>(aliases);
    }

    /**
     * Changes the component state with DONT_KILL_APP, so the running process is not killed by the
     * change. An index outside the list throws IndexOutOfBoundsException from List.get.
     */
    public static void setAliasEnabled(int index, boolean enabled)
    {
        BackgroundExecutor.getPackageManager().setComponentEnabledSetting(
                new ComponentName(BackgroundExecutor.getContext(), aliases.get(index).activityClass),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
        );
    }

    /**
     * Enables the alias at index and disables every other one. For example, index 2 enables
     * FakeActivity2 and disables StartActivity and the rest. An index outside the list disables
     * all of them.
     */
    public static void enableOnlyAlias(int index)
    {
        for (int i=0; i<aliases.size(); ++i)
            setAliasEnabled(i, i == index);
    }

}
