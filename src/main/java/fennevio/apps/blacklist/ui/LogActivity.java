/*
 * Shows the call and SMS log in a swipeable pager. A system-log page appears at once. After a
 * background pass fills in missing groupKey values, an "all" page follows, plus one page per
 * distinct non-empty reasonList value. LogPagerAdapter keeps PageInfo records, creates fragments
 * from them on demand, and keeps the header tabs and pager position in step. Objects registered
 * through addRefreshable are refreshed on resume and whenever a call or SMS filter bit changes.
 */
package fennevio.apps.blacklist.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.notifications.NotificationHelper;
import fennevio.apps.blacklist.db.raw.RawLogItem;
import fennevio.apps.blacklist.ui.base.ActionBarBaseActivity;
import fennevio.apps.blacklist.ui.base.DialogHelper;
import fennevio.apps.blacklist.ui.controls.ViewPagerHeader;
import fennevio.apps.blacklist.ui.fragments.LogFragment;
import fennevio.apps.blacklist.ui.fragments.SystemLogFragment;
import fennevio.apps.blacklist.ui.renderers.LogItemRenderer;
import fennevio.apps.blacklist.utils.NumberEntry;
import fennevio.apps.blacklist.utils.NumberUtils2;

import java.util.ArrayList;

import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.app.adapter.ItemRenderers;
import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.annotations.InjectView;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.misc.utils.ThreadUtils;
import tiny.lib.sorm.CursorCollection;
import tiny.lib.sorm.DatabaseProvider;
import tiny.lib.sorm.PersistentQueries;

@InjectLayout(value = "R.layout.log_activity")
public class LogActivity
		extends ActionBarBaseActivity
{
	/**
	 * Callback for pages that must reload their data when filters change or the activity resumes.
	 */
	public interface Refreshable
	{
		void refresh();
	}

	public static Intent createIntent(final Context ctx)
	{
		return new Intent(ctx, BackgroundExecutor.resolveClass(LogActivity.class));
	}

	public static Intent createIntent(final Context ctx, final String password)
	{
		final Intent i = createIntent(ctx);
		// The password goes into the "password_ex" extra.
		i.putExtra("password_ex", password);

		return i;
	}

	private LogPagerAdapter pagerAdapter;
	/**
	 * Kept free of duplicates by addRefreshable; refreshAll and refreshOthers walk it in insertion
	 * order.
	 */
	private ArrayList<Refreshable> refreshListeners;
	private ItemRenderers.Config rendererConfig;

	@InjectView(value = "R.id.pager")
	ViewPager viewPager;

	@InjectView(value = "R.id.pager_header")
	ViewPagerHeader pagerHeader;

	/**
	 * Every renderer shares the one rendererConfig, so it is only usable after onCreate has
	 * created that config.
	 */
	public LogItemRenderer createRenderer()
	{
		return new LogItemRenderer(rendererConfig);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		checkPassword();

		getActionBarView().setMenu(R.menu.menu_log_filter);
		getActionBarView().setTitle(R.string.logs);

		final Resources res = getResources();
		final int pagerHeaderBackgroundColor = res.getColor(R.color.pager_background);
		final int colorInActive = res.getColor(R.color.pager_text_inactive);
		final int colorActive = res.getColor(R.color.pick_selected);

		rendererConfig = new ItemRenderers.Config();

		pagerHeader.setActiveTextColor(colorActive);
		pagerHeader.setInActiveTextColor(colorInActive);
		pagerHeader.setTopShadowVisible(false);
		pagerHeader.setFadingEdgeColor(pagerHeaderBackgroundColor);
		pagerHeader.setTabColor(colorActive);
		pagerHeader.setBottomBarVisible(true);
		pagerHeader.setTabVisible(true);

		refreshListeners = new ArrayList<Refreshable>();

		pagerAdapter = new LogPagerAdapter(this, viewPager, pagerHeader);
		viewPager.setAdapter(pagerAdapter);

		// The system log page is added first and takes pager index 0.
		pagerAdapter.addPage(SystemLogFragment.class, null, getString(R.string.system_logs).toUpperCase());

		// The dialog is created here but shown by reformatLogs only when many rows need work.
		final ProgressDialog dlg = DialogHelper.createProgressDialog(0, R.string.msg_reformatting_logs, true, false);

		ThreadUtils.runInBackground(new Runnable()
		{
			@Override
			public void run()
			{
				reformatLogs(dlg);

				BackgroundExecutor.post(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// The "all" page is added only after reformatting, so it sees the
							// filled-in group keys. setCurrentItem(1) selects it instead of the
							// system page.
							pagerAdapter.addPage(LogFragment.class, null, getString(R.string.all).toUpperCase());
							viewPager.setCurrentItem(1);

							// one page per list that appears in the logs
							for (final String listName : loadLogReasons())
							{
								if (!StringUtils.isEmpty(listName))
								{
									final Bundle args = new Bundle();
									args.putString("list_name", listName);

									pagerAdapter.addPage(LogFragment.class, args, listName.toUpperCase());
								}
							}
						}
						catch (Exception ignored)
						{}
					}
				});
			}
		});
	}

	public void addRefreshable(final Refreshable r)
	{
		// Duplicate registrations are ignored, so a page that registers twice is still refreshed
		// once.
		if (!refreshListeners.contains(r))
			refreshListeners.add(r);
	}

	public void removeRefreshable(final Refreshable r)
	{
		if (refreshListeners.contains(r))
			refreshListeners.remove(r);
	}

	private ArrayList<String> loadLogReasons()
	{
		final ArrayList<String> result = new ArrayList<String>();

		// Groups and orders the rows by reasonList, so each list name comes back once, sorted.
		final Cursor cursor = DatabaseProvider.getDatabase().query(PersistentQueries.tableName(RawLogItem.class), null, null, null, "reasonList", null, "reasonList");

		if ((cursor != null) && cursor.moveToFirst())
		{
			do
			{
				final String listName = cursor.getString(cursor.getColumnIndexOrThrow("reasonList"));
				// Rows with an empty or null reasonList are skipped, so there is no page for
				// unnamed logs.
				if (!StringUtils.isEmpty(listName))
					result.add(listName);
			}
			while (cursor.moveToNext());
		}

		if (cursor != null)
			cursor.close();

		return result;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		refreshAll();
		NotificationHelper.getInstance().cancelAllReasons();
	}

	private void reformatLogs(final ProgressDialog dlg)
	{
		// Only rows whose groupKey is null are loaded for reformatting.
		final Cursor c = DatabaseProvider.getDatabase().query(PersistentQueries.tableName(RawLogItem.class), null, "groupKey is null", null, null);
		final CursorCollection<RawLogItem> items = new CursorCollection<RawLogItem>(RawLogItem.class, c);

		// The progress dialog appears only for more than 50 rows; for example, 51 rows show it and
		// 50 do not.
		if (items.size() > 50)
		{
			runOnUiThread(new Runnable()
			              {
				              @Override
				              public void run()
				              {
					              dlg.show();
				              }
			              }
			);
		}

		// fill in the missing group keys
		for (int i = 0; i < items.size(); i++)
		{
			RawLogItem item = items.get(i);
			if (StringUtils.isEmpty(item.groupKey))
			{
				// The key comes from a matching number entry when there is one; otherwise it comes
				// from a NumberEntry built from the raw number alone.
				NumberEntry ne = NumberUtils2.findEntry(item.number);
				if (ne == null)
					ne = new NumberEntry(null, item.number);

				item.groupKey = ne.getMatchKey();
				item.save();
			}
		}

		// The collection is closed once every row has been processed.
		items.close();

		runOnUiThread(new Runnable()
		              {
			              @Override
			              public void run()
			              {
				              // dismiss runs even if the dialog was never shown, and any exception
				              // from it is swallowed.
				              try { dlg.dismiss(); }
				              catch (Exception ignored)
				              {}
			              }
		              }
		);
	}

	/**
	 * Holds only the fragment class and its arguments; the fragment itself is instantiated later
	 * by getItem.
	 */
	static final class PageInfo
	{
		private final Class<?> pageClass;
		private final Bundle pageArgs;

		PageInfo(final Class<?> _class, final Bundle args)
		{
			this.pageClass = _class;
			this.pageArgs = args;
		}
	}

	public static class LogPagerAdapter
			extends FragmentStatePagerAdapter
			implements ViewPager.OnPageChangeListener, ViewPagerHeader.HeaderClickListener
	{
		private final Context context;
		private final ViewPager pager;
		private final ViewPagerHeader header;
		private final ArrayList<PageInfo> pages = new ArrayList<PageInfo>();

		public LogPagerAdapter(
				final FragmentActivity activity,
				final ViewPager viewPager,
				final ViewPagerHeader viewPagerHeader)
		{
			super(activity.getSupportFragmentManager());

			this.context = activity;
			this.pager = viewPager;
			this.header = viewPagerHeader;

			// Registering the adapter with both the header and the pager is what links tab clicks
			// to page changes and page scrolls to the header.
			header.setOnHeaderClickListener(this);
			pager.setOnPageChangeListener(this);
		}

		public void addPage(final Class<?> _class, final Bundle args, final String itemLabel)
		{
			final PageInfo info = new PageInfo(_class, args);
			pages.add(info);

			header.addTab(0, itemLabel);

			// Lets the pager pick up the new page count immediately.
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return pages.size();
		}

		@Override
		public Fragment getItem(final int position)
		{
			final PageInfo info = pages.get(position);
			// Builds a fresh fragment from the stored class name and arguments whenever the pager
			// needs this position.
			return Fragment.instantiate(context, info.pageClass.getName(), info.pageArgs);
		}

		public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels)
		{
			header.setScrollPosition(position, positionOffset, positionOffsetPixels);
		}

		public void onPageSelected(final int position)
		{
			header.setDisplayedPage(position);
		}

		public void onPageScrollStateChanged(final int state)
		{}

		@Override
		public void onHeaderReselected(final int position)
		{}

		@Override
		public void onHeaderClick(final int position)
		{
			pager.setCurrentItem(position);
		}
	}

	public void refreshOthers(final Refreshable skip)
	{
		// A null skip refreshes every non-null listener; otherwise the listener equal to skip is
		// left out.
		for (final Refreshable r : refreshListeners)
		{
			if ((r != null) && !r.equals(skip))
				r.refresh();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	private void refreshAll()
	{
		for (final Refreshable r : refreshListeners)
		{
			if (r != null)
				r.refresh();
		}
	}

	@Override
	public void onActionItemClick(final MenuItem item)
	{
		// filter bits: 2 = calls, 1 = SMS
		switch (item.getItemId())
		{
			case R.id.menu_log_filter:
				final int curFilter = AppSettings.getLogFilter();
				item.getSubMenu().findItem(R.id.menu_filter_show_calls).setChecked((curFilter & 2) != 0);
				item.getSubMenu().findItem(R.id.menu_filter_show_sms).setChecked((curFilter & 1) != 0);

				// Returns without calling the superclass, because this click only opens the
				// submenu.
				return;

			case R.id.menu_filter_show_calls:
				// A checked item means that kind is currently shown, so clicking it clears the
				// bit; an unchecked one sets it. Either way every page is refreshed.
				if (item.isChecked())
					AppSettings.disableFilter(2);
				else
					AppSettings.enableFilter(2);

				refreshAll();
				break;

			case R.id.menu_filter_show_sms:
				if (item.isChecked())
					AppSettings.disableFilter(1);
				else
					AppSettings.enableFilter(1);

				refreshAll();
				break;

			default:
				break;
		}

		super.onActionItemClick(item);
	}
}
