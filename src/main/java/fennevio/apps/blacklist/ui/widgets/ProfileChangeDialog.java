package fennevio.apps.blacklist.ui.widgets;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.ProfileListEntry;
import fennevio.apps.blacklist.cache.ProfileListManager;
import fennevio.apps.blacklist.cache.Schedule;
import fennevio.apps.blacklist.cache.ScheduleCache;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.phone.PhoneManager;
import fennevio.apps.blacklist.ui.LogActivity;
import fennevio.apps.blacklist.ui.MainActivity;
import fennevio.apps.blacklist.ui.base.DialogHelper;
import fennevio.apps.blacklist.ui.base.PasswordListActivity;
import fennevio.apps.blacklist.ui.base.ViewHolders;
import fennevio.apps.blacklist.ui.renderers.BaseEntryRenderer;

import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.app.ItemListAdapter;
import tiny.lib.misc.app.RenderContext;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.misc.utils.ItemList;
import tiny.lib.misc.utils.ThreadUtils;

@InjectLayout(value = "R.layout.generic_list_dialog")
public class ProfileChangeDialog extends PasswordListActivity implements Runnable {

	public static Intent newIntent() {
		Intent intent = IntentUtils.createIntent(ProfileChangeDialog.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return intent;
	}

	private ProfileItemRenderer renderer;
	private ItemListAdapter<ProfileListManager> adapter;

	@Override
	protected boolean isSecured() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkPassword();

		renderer = new ProfileItemRenderer();

		addHeaders();
		// Profiles are loaded in run()
		ThreadUtils.runInBackground(this);
	}

	private View createShortcutRow() {
		View view = getLayoutInflater().inflate(R.layout.double_list_entry, getListView(), false);
		view.findViewById(R.id.btn_open_logs).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(LogActivity.createIntent(ProfileChangeDialog.this).putExtra("password_ex", AppSettings.getPassword()));
				finish();
			}
		});

		view.findViewById(R.id.btn_open_app).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(MainActivity.createPasswordIntent("").putExtra("password_ex", AppSettings.getPassword()));
				finish();
			}
		});

		return view;
	}

	private View createEntryView(int resId) {
		ViewHolders.GenericEntryViewHolder<ProfileListManager> h = new ViewHolders.GenericEntryViewHolder<ProfileListManager>(ProfileChangeDialog.this, null);

		h.setTitleResource(resId);

		return h.rootView;
	}

	private View createSpacer(String text) {
		return getLayoutInflater().inflate(R.layout.generic_pref_header, null, false);
	}

	private void addHeaders() {
		getListView().addHeaderView(createSpacer(""), null, false);
		int serviceToggleTitle = AppSettings.isServiceEnabled() ? R.string.disable_service : R.string.enable_service;
		getListView().addHeaderView(createEntryView(serviceToggleTitle));
		getListView().addHeaderView(createSpacer(""), null, false);

		getListView().addHeaderView(createShortcutRow());
		getListView().addHeaderView(createSpacer(""), null, false);
		getListView().addHeaderView(createEntryView(R.string.sweep_logs));
		getListView().addHeaderView(createSpacer(""), null, false);
	}

	@Override
	public void run() {

		ItemList profiles = BlacklistDb.getInstance()
				.profiles.getAll();
		final int activeProfileIndex = profiles.indexOf(AppSettings.getActiveProfile());

		adapter = new ItemListAdapter<ProfileListManager>(this, profiles, 2, renderer);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getListView().setAdapter(adapter);
				adapter.refresh();
				adapter.setItemChecked(activeProfileIndex, true);
			}
		});

	}

	@Override
	protected void onListItemClick(ListView lv, View v, int position, long id) {
		if (position < getListView().getHeaderViewsCount()) {
			// Header rows: 1 toggles the service, 5 sweeps the logs
			switch (position) {
			case 1: {
				AppSettings.setServiceEnabled(!AppSettings.isServiceEnabled());
				startService(PhoneManager.createActionIntent("config_changed"));
				break;
			}
			case 5: {
				startService(PhoneManager.createActionIntent("ACTION_SWEEP_LOGS"));
				break;
			}
			}

			finish();
		} else {
			int index = position - getListView().getHeaderViewsCount();
			switchProfile(adapter.getItem(index));
		}

		super.onListItemClick(lv, v, position, id);
	}

	private void switchProfile(final ProfileListManager profile) {
		if (profile != null) {
			if (AppSettings.isSchedulesEnabled() && AppSettings.isServiceEnabled()) {
				Schedule activeSchedule
				= BlacklistDb.getInstance().schedules.getCurrentSchedule(System.currentTimeMillis
						());
				boolean isInactiveNow = ScheduleCache.isInactiveNow(activeSchedule,
						AppSettings.getScheduleOverrideTime(),
						System.currentTimeMillis());

				if (activeSchedule != null && !isInactiveNow) {
					DialogHelper.createAlert(0, R.string.msg_schedule_running, true, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_NEUTRAL:
								AppSettings.setActiveProfileId(profile.profile._id, false);
								startService(PhoneManager.createActionIntent("config_changed"));
								break;
							case DialogInterface.BUTTON_POSITIVE:
								AppSettings.setSchedulesEnabled(false);
								AppSettings.setActiveProfileId(profile.profile._id, false);
								startService(PhoneManager.createActionIntent("config_changed"));
								break;
							}

							finish();
						};
					}, new int[] { R.string.btn_disable_all_scheduling, R.string.btn_dont_switch,
							R.string.btn_disable_current_scheduling }).show();
				} else {
					if (activeSchedule != null) AppSettings.setScheduleOverrideTime(0);
					AppSettings.setActiveProfileId(profile.profile._id, false);
					startService(PhoneManager.createActionIntent("config_changed"));
					finish();
				}
			} else {
				AppSettings.setScheduleOverrideTime(0);
				AppSettings.setActiveProfileId(profile.profile._id, false);
				startService(PhoneManager.createActionIntent("config_changed"));

				finish();
			}
		}
	}

	private static class ProfileItemRenderer extends BaseEntryRenderer<ProfileListManager> {
		private static class RowState {
			boolean visible;
			String summaryText;
		}

		@Override
		protected void bindViewHolder(RenderContext<ProfileListManager> context, ProfileListManager data, final int position, final View view,
				final ViewHolders.GenericEntryViewHolder<ProfileListManager> holder, int state, final int flags) {
			holder.setButton1Icon(R.drawable.ic_list_edit);
			holder.setButton2Icon(R.drawable.ic_actions_profile);
			holder.setTitle(data.profile.name);

			holder.pickerItemView.setBackgroundColor(Color.TRANSPARENT);

			RowState rowState = (RowState) lookup(data);

			if (rowState != null) {
				holder.setSubtitle(rowState.summaryText);

				if (isStale(data) == false)
					return;
			}

			loadItemState(data, position);
		}

		@Override
		protected void prepareItem(ProfileListManager data, int position) {
			buildSummary(data);
			super.prepareItem(data, position);
		}

		private void buildSummary(ProfileListManager data) {
			try {
				StringBuilder names = new StringBuilder();

				for (ProfileListEntry entry : data.getItems())
					names.append(BlacklistDb.getInstance().entryLists.getListName(entry.getListId())).append(", ");

				RowState state = new RowState();
				state.visible = true;

				if (names.length() > 0)
					state.summaryText = BackgroundExecutor
							.getString(R.string.fmt_lists, names.toString().substring
									(0, names.lastIndexOf(",")));

				putValue(data, state);
			} catch (Exception e) {}
		}
	}

}
