/*
 * Shows the log entries of one group in a three-tab pager (all entries, calls only, SMS only).
 * createIntent puts a group key and a log type into the intent. onCreate reads back only the group
 * key and copies it into the arguments of each LogGroupFragment page. The second page also gets
 * the Call type value and the third gets the Sms type value. The pager adapter and the Refreshable
 * type come from LogActivity. addRefreshable keeps a list with no duplicates, and createRenderer
 * hands out renderers that all share one Config.
 */
package fennevio.apps.blacklist.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.db.raw.RawItemType;
import fennevio.apps.blacklist.ui.base.ActionBarBaseActivity;
import fennevio.apps.blacklist.ui.controls.ViewPagerHeader;
import fennevio.apps.blacklist.ui.fragments.LogGroupFragment;
import fennevio.apps.blacklist.ui.renderers.RawLogItemRenderer;

import java.util.ArrayList;

import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.annotations.InjectView;
import tiny.lib.misc.app.adapter.ItemRenderers;

/**
 * Log activity, displays call, sms and other logs
 */
@InjectLayout(value = "R.layout.log_activity")
public class LogGroupActivity extends ActionBarBaseActivity {

    /**
     * The extra keys must match the readers: onCreate reads "group_key" through getExtraString.
     * The target class goes through BackgroundExecutor.resolveClass instead of being used
     * directly.
     */
    public static Intent createIntent(Context context, String groupKey, int logType)
    {
        final Intent i = new Intent(context, BackgroundExecutor.resolveClass(LogGroupActivity.class));
        i.putExtra("group_key", groupKey);
        i.putExtra("log_type", logType);
        return i;
    }

    @InjectView(value = "R.id.pager")    ViewPager viewPager;
    @InjectView(value = "R.id.pager_header")    ViewPagerHeader pagerHeader;

    /**
     * Created in onCreate and bound to this activity's pager and header, so page titles appear as
     * header tabs.
     */
    private LogActivity.LogPagerAdapter pagerAdapter;
    /**
     * Null until onCreate runs, so addRefreshable fails with an exception if called before that.
     */
    private ArrayList<LogActivity.Refreshable> refreshables;

    private ItemRenderers.Config config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getActionBarView().setMenu(R.menu.menu_help);
        getActionBarView().setTitle(R.string.logs);

        final Resources resources = getResources();
        // Colours are resolved once here and applied to the header below; the active text colour
        // and the tab indicator share the pick_selected colour.
        final int pagerBackground   = resources.getColor(R.color.pager_background);
        final int pagerInactive = resources.getColor(R.color.pager_text_inactive);

        final int pickSelected = resources.getColor(R.color.pick_selected);

        // One Config is shared by every renderer that createRenderer hands out.
        config = new ItemRenderers.Config();

        /** Bind controls **/

        pagerHeader.setActiveTextColor(pickSelected);
        pagerHeader.setInActiveTextColor(pagerInactive);
        pagerHeader.setTopShadowVisible(false);
        pagerHeader.setFadingEdgeColor(pagerBackground);
        pagerHeader.setTabColor(pickSelected);
        pagerHeader.setBottomBarVisible(true);
        pagerHeader.setTabVisible(true);

        // Pages register themselves through addRefreshable, so this list must exist before any page is
        // added.
        refreshables = new ArrayList<LogActivity.Refreshable>();

        // The adapter needs the pager and header at construction, so both injected views must
        // already be bound, which super.onCreate is expected to do.
        pagerAdapter = new LogActivity.LogPagerAdapter(this, viewPager, pagerHeader);

        viewPager.setAdapter(pagerAdapter);

        // Each page gets its own Bundle so the pages do not share arguments; all_args gets no
        // log_type entry, which leaves the first page unfiltered by type.
        Bundle call_args = new Bundle();
        Bundle all_args = new Bundle();
        Bundle sms_args = new Bundle();

        final String groupKey = getExtraString("group_key");

        call_args.putString("group_key", groupKey);
        all_args.putString("group_key", groupKey);
        sms_args.putString("group_key", groupKey);

        call_args.putInt("log_type", RawItemType.Call.value);
        sms_args.putInt("log_type", RawItemType.Sms.value);

        // Pages are added in tab order: All at index 0, Calls at 1, SMS at 2. Titles are
        // upper-cased with the default locale.
        pagerAdapter.addPage(LogGroupFragment.class, all_args, getString(R.string.all).toUpperCase());
        pagerAdapter.addPage(LogGroupFragment.class, call_args, getString(R.string.calls).toUpperCase());
        pagerAdapter.addPage(LogGroupFragment.class, sms_args, getString(R.string.sms).toUpperCase());

    }

    /**
     * Duplicates are detected with contains, so equals decides sameness; adding the same object
     * twice leaves one entry.
     */
    public void addRefreshable(LogActivity.Refreshable item){
        if(!refreshables.contains(item)) {
            refreshables.add(item);
        }
    }

    /**
     * Each call makes a new renderer, but all of them share the single config object created in
     * onCreate.
     */
    public RawLogItemRenderer createRenderer(){
        return new RawLogItemRenderer(config);
    }

}
