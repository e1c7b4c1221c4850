package fennevio.apps.blacklist.ui.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.RemoteViews;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.ui.LogActivity;
import fennevio.apps.blacklist.ui.MainActivity;
import fennevio.apps.blacklist.ui.ProfilesActivity;
import fennevio.apps.blacklist.ui.base.LauncherActivity;

import tiny.lib.misc.BackgroundExecutor;

public class ProfileChangeWidgetProvider extends AppWidgetProvider {

	public static void setWidgetEnabled(boolean value) {
		BackgroundExecutor.getPackageManager().setComponentEnabledSetting(
				new ComponentName(BackgroundExecutor.getContext(), ProfileChangeWidgetProvider.class),
				value ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}

	public static boolean isWidgetEnabled() {
		return BackgroundExecutor.getPackageManager().getComponentEnabledSetting(
				new ComponentName(BackgroundExecutor.getContext(), ProfileChangeWidgetProvider.class)) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ?
				false : true;

	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && "ProfileChangeWidgetProvider.ACTION_SELECT_PROFILE".equals(intent.getAction())) {
			context.startActivity(ProfileChangeDialog.newIntent());
		}

		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		updateWidgets(context, appWidgetManager, appWidgetIds);
	}

	public static void updateWidgets(Context context, AppWidgetManager appWidgetManager, int... appWidgetIds) {
		RemoteViews views;
		PendingIntent intent;

		if (appWidgetManager == null)
			appWidgetManager = AppWidgetManager.getInstance(context);

		assert appWidgetManager != null;

		if (appWidgetIds == null || appWidgetIds.length == 0)
			appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ProfileChangeWidgetProvider.class));

		views = new RemoteViews(context.getPackageName(), R.layout.profile_change_widget_1x1);

		intent = buildClickIntent(context);
		views.setOnClickPendingIntent(R.id.profile_change_widget, intent);
		views.setOnClickPendingIntent(R.id.app_icon, intent);
		views.setOnClickPendingIntent(R.id.widget_profile_name, intent);
		views.setOnClickPendingIntent(R.id.widget_unread_counter_small, intent);
		views.setOnClickPendingIntent(R.id.widget_unread_counter_large, intent);

		views.setImageViewResource(R.id.app_icon, LauncherActivity.getAliases().get(AppSettings.getWidgetIconIndex()).iconRes);

		if (AppSettings.isUnreadCounterEnabled()) {
			setUnreadCount(context, views, BlacklistDb.getInstance().getUnreadCount());
		} else {
			setUnreadCount(context, views, 0);
		}


		String profileName = AppSettings.getActiveProfile().profile.name;

		if (AppSettings.isProfileNameVisible())
			views.setViewVisibility(R.id.widget_profile_name, View.VISIBLE);
		else views.setViewVisibility(R.id.widget_profile_name, View.INVISIBLE);

		views.setTextViewText(R.id.widget_profile_name, profileName);

		if (AppSettings.getWidgetIconIndex() == 0) {
			views.setImageViewResource(R.id.ic_state, AppSettings.isServiceEnabled() ? R.drawable.indicator_on : R.drawable.indicator_off);
			views.setViewVisibility(R.id.ic_state, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.ic_state, View.INVISIBLE);
		}

		appWidgetManager.updateAppWidget(appWidgetIds, views);

	}

	private static PendingIntent buildClickIntent(Context context) {
		PendingIntent pi;
		String action = AppSettings.getWidgetClickTarget();

		if ("qprofiles".equals(action)) {
			Intent i = new Intent("ProfileChangeWidgetProvider.ACTION_SELECT_PROFILE");
			pi = PendingIntent.getBroadcast(context, 0, i, 0);
		} else if ("main".equals(action)) {
			Intent i = MainActivity.newIntent();
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			pi = PendingIntent.getActivity(context, 0, i, 0);
		} else if ("profiles".equals(action)) {
			Intent i = ProfilesActivity.createIntent(context);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			pi = PendingIntent.getActivity(context, 0, i, 0);
		} else if ("logs".equals(action)) {
			Intent i = LogActivity.createIntent(context);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			pi = PendingIntent.getActivity(context, 0, i, 0);
		} else if ("none".equals(action)) {
			Intent i = new Intent("ProfileChangeWidgetProvider.ACTION_DO_NOTHING");
			pi = PendingIntent.getBroadcast(context, 0, i, 0);
		} else {
			Intent i = new Intent("ProfileChangeWidgetProvider.ACTION_SELECT_PROFILE");
			pi = PendingIntent.getBroadcast(context, 0, i, 0);
		}

		return pi;
	}

	public static void setUnreadCount(Context context, RemoteViews views, int count) {
		if (count == 0) {
			views.setViewVisibility(R.id.widget_unread_counter_small, View.GONE);
			views.setViewVisibility(R.id.widget_unread_counter_large, View.GONE);
		} else if (count < 100) {
			views.setViewVisibility(R.id.widget_unread_counter_large, View.GONE);
			views.setTextViewText(R.id.widget_unread_counter_small, Integer.toString(count));
			views.setViewVisibility(R.id.widget_unread_counter_small, View.VISIBLE);
		} else if (count < 1000) {
			views.setViewVisibility(R.id.widget_unread_counter_small, View.GONE);
			views.setTextViewText(R.id.widget_unread_counter_large, Integer.toString(count));
			views.setViewVisibility(R.id.widget_unread_counter_large, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.widget_unread_counter_small, View.GONE);
			views.setTextViewText(R.id.widget_unread_counter_large, context.getString(R.string.mad_man));
			views.setViewVisibility(R.id.widget_unread_counter_large, View.VISIBLE);
		}
	}
}
