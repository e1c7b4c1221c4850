/*
 * Keeps the application's settings in one private SharedPreferences file named by PREFS_NAME. Each
 * static getter and setter fetches that file afresh through ctx(), which uses the context stored
 * by init and, before init has run, BackgroundExecutor's context. Keys shown on settings screens
 * are resolved from string resources by key(); all other keys are the constants below. save and
 * load copy the whole file to and from a stream. The trial checks work from this package's first
 * install time, and getDefaultProfile makes sure the database always holds at least one profile.
 */
package fennevio.apps.blacklist;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import fennevio.apps.blacklist.cache.ProfileListManager;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.phone.PhoneManager;
import fennevio.apps.blacklist.ui.LogActivity;
import fennevio.apps.blacklist.ui.MainActivity;
import fennevio.apps.blacklist.ui.ProfilesActivity;
import fennevio.apps.blacklist.ui.widgets.ProfileChangeDialog;
import tiny.lib.misc.BackgroundExecutor;

/**
 * The application settings, kept in the "blacklist" preferences that the settings screens bind.
 * Keys shown on a screen are the R.string.cfg_... names; the others are named here.
 */
public final class AppSettings {
	public static final String PREFS_NAME = "blacklist";
	public static final String KEY_PACKAGE = "fennevio.apps.blacklist.key";

	/** Days the trial runs from the first install, and the day from which a purchase is proposed. */
	static final long TRIAL_DAYS = 14;
	static final long TRIAL_PROPOSAL_DAYS = 7;
	/**
	 * Milliseconds in one day, used by trialDays to turn the time since install into whole days.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private static final String CONFIGURED = "configured";
	private static final String ACTIVE_PROFILE = "active_profile";
	private static final String DEFAULT_PROFILE = "default_profile";
	private static final String SCHEDULE_OVERRIDE_TIME = "schedule_override_time";
	private static final String SWITCH_PENDING = "switch_pending";
	private static final String ACTIVE_NOTIFY = "schedule_active_notify";
	private static final String NORMALIZE_NUMBERS = "normalize_numbers";
	private static final String FORMAT_NUMBERS = "format_numbers";
	private static final String LOG_FILTER = "log_filter";
	private static final String DISABLED_ICON = "show_disabled_icon";
	private static final String OFFER = "offer_enabled";
	private static final String OFFER_BLOCK = "offer_block_enabled";
	private static final String START_TOAST = "start_toast";
	private static final String DATA_TEST_DISABLED = "data_test_disabled";
	private static final String NEW_TASK = "launch_in_new_task";
	private static final String LOCK_ON_SCREEN_OFF = "lock_on_screen_off";
	private static final String DIAL_LAUNCH = "dial_launch";
	private static final String DIAL_LAUNCH_NUMBER = "dial_launch_number";
	private static final String TOOLTIPS = "tooltips";
	private static final String TUTORIAL_PROMPTS = "tutorial_prompts";
	private static final String ROOT_CHECKED = "root_checked";

	/**
	 * Set by init. While it is null, ctx() reads through BackgroundExecutor's context instead.
	 */
	private static Context context;
	/**
	 * The single Prefs object handed out by getPrefs. It keeps no state of its own and forwards
	 * every call to the static helpers.
	 */
	private static final Prefs prefs = new Prefs();

	private AppSettings() {
	}

	/**
	 * Called first, by the launcher: keeps the application context and marks the settings as set up.
	 */
	public static void init(Context ctx) {
		// The application context is kept because this reference lives in a static field for the
		// whole process. ctx itself is used only when getApplicationContext returns null.
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		// CONFIGURED is written only on the first init; later calls leave the file untouched.
		if (!isConfigured())
			sp().edit().putBoolean(CONFIGURED, true).apply();
	}

	public static boolean isConfigured() {
		return sp().getBoolean(CONFIGURED, false);
	}

	public static Prefs getPrefs() {
		return prefs;
	}

	/**
	 * Writes every setting: a count, then per setting its key, a type letter and its value; then
	 * closes the stream, so that an encrypting stream writes its last block.
	 */
	public static void save(OutputStream out) throws IOException {
		// getAll returns every stored key, so the count written next always matches the entries
		// that follow it.
		final Map<String, ?> all = sp().getAll();
		final DataOutputStream data = new DataOutputStream(out);
		data.writeInt(all.size());
		for (Map.Entry<String, ?> e : all.entrySet()) {
			final Object v = e.getValue();
			data.writeUTF(e.getKey());
			// The letters b, i, l, f and s tag each value so load can choose the matching reader.
			// Any other value type falls to the last branch and is written as its String.valueOf
			// text under tag s.
			if (v instanceof Boolean) {
				data.writeByte('b');
				data.writeBoolean((Boolean) v);
			} else if (v instanceof Integer) {
				data.writeByte('i');
				data.writeInt((Integer) v);
			} else if (v instanceof Long) {
				data.writeByte('l');
				data.writeLong((Long) v);
			} else if (v instanceof Float) {
				data.writeByte('f');
				data.writeFloat((Float) v);
			} else {
				data.writeByte('s');
				data.writeUTF(String.valueOf(v));
			}
		}
		data.close();
	}

	/**
	 * Replaces all settings with those written by save.
	 */
	public static void load(InputStream in) throws IOException {
		final DataInputStream data = new DataInputStream(in);
		// clear() on the same editor removes every key that is absent from the stream when the
		// edit commits, so load replaces the settings rather than merging them.
		final SharedPreferences.Editor editor = sp().edit().clear();
		// The count read first drives the loop. A count of zero or less leaves the settings empty
		// once the edit commits.
		for (int n = data.readInt(); n > 0; n--) {
			final String key = data.readUTF();
			switch (data.readByte()) {
				case 'b': editor.putBoolean(key, data.readBoolean()); break;
				case 'i': editor.putInt(key, data.readInt()); break;
				case 'l': editor.putLong(key, data.readLong()); break;
				case 'f': editor.putFloat(key, data.readFloat()); break;
				// Tag s and any unknown tag are both read as one UTF string, mirroring the
				// fallback branch in save.
				default: editor.putString(key, data.readUTF()); break;
			}
		}
		// commit writes synchronously, so the settings are stored when load returns. An
		// IOException thrown earlier skips this line, and the old settings stay as they were.
		editor.commit();
	}

	/**
	 * Sets the theme named by cfg_app_theme (a style name), before the activity's views are built.
	 */
	public static void applyTheme(Activity activity) {
		final String theme = getString(key(R.string.cfg_app_theme), null);
		// getIdentifier returns 0 when this package has no style of that name, and an unset key
		// gives 0 as well. In both cases setTheme is skipped and the activity keeps its current
		// theme.
		final int style = theme == null ? 0 : activity.getResources().getIdentifier(theme, "style", activity.getPackageName());
		if (style != 0)
			activity.setTheme(style);
	}

	/* Service, profiles and schedules */

	public static boolean isServiceEnabled() {
		return getBoolean(key(R.string.cfg_service_enabled), true);
	}

	public static void setServiceEnabled(boolean enabled) {
		putBoolean(key(R.string.cfg_service_enabled), enabled);
	}

	public static int getActiveProfileId() {
		final ProfileListManager profile = getActiveProfile();
		// -1 stands for "no profile" when getActiveProfile yields null.
		return profile != null ? profile.profile._id : -1;
	}

	/**
	 * The profile in force. A switch made by the user (not by a schedule) also becomes the default
	 * profile and overrides the schedule window running now.
	 */
	public static void setActiveProfileId(int profileId, boolean fromSchedule) {
		// A schedule-driven switch changes only ACTIVE_PROFILE. A user switch also sets
		// DEFAULT_PROFILE and stamps SCHEDULE_OVERRIDE_TIME with the current time. All the values
		// go out in one apply, so they are written together.
		final SharedPreferences.Editor editor = sp().edit().putInt(ACTIVE_PROFILE, profileId);
		if (!fromSchedule)
			editor.putInt(DEFAULT_PROFILE, profileId).putLong(SCHEDULE_OVERRIDE_TIME, System.currentTimeMillis());
		editor.apply();
	}

	/**
	 * The active profile; the default profile when the stored one no longer exists.
	 */
	public static ProfileListManager getActiveProfile() {
		// A stored id of -1 and the id of a deleted profile both make findProfile return null, so
		// the default profile takes over.
		final ProfileListManager profile = findProfile(getInt(ACTIVE_PROFILE, -1));
		return profile != null ? profile : getDefaultProfile();
	}

	public static int getDefaultProfileId() {
		final ProfileListManager profile = getDefaultProfile();
		return profile != null ? profile.profile._id : -1;
	}

	/**
	 * The profile the user chose last, in force when no schedule is; else the first profile, which
	 * a new database gets here: the app always has one.
	 */
	public static synchronized ProfileListManager getDefaultProfile() {
		// Lookup order: the stored default id, then the first profile the cache lists, then a
		// newly created profile named by default_profile_name. The method is synchronized so that
		// two callers finding the table empty cannot each create a first profile.
		final ProfileListManager profile = findProfile(getInt(DEFAULT_PROFILE, -1));
		if (profile != null)
			return profile;
		// The loop returns on its first element, so it picks the first profile if there is one.
		for (ProfileListManager first : BlacklistDb.getInstance().profiles.getAll())
			return first;
		// The new profile's id is not stored as DEFAULT_PROFILE. Later calls reach this profile
		// through the loop above.
		final ProfileListManager first = BlacklistDb.getInstance().profiles.create();
		first.profile.name = ctx().getString(R.string.default_profile_name);
		first.profile.save();
		return first;
	}

	private static ProfileListManager findProfile(int id) {
		// Negative ids never reach the database. -1 is the value every "unset" default in this
		// class uses.
		return id < 0 ? null : BlacklistDb.getInstance().profiles.loadProfile(null, id);
	}

	public static boolean isSchedulesEnabled() {
		return getBoolean(key(R.string.cfg_schedules_enabled), false);
	}

	public static void setSchedulesEnabled(boolean enabled) {
		putBoolean(key(R.string.cfg_schedules_enabled), enabled);
	}

	/**
	 * Time of the last profile switch by the user; the schedule window holding it stays inactive.
	 * 0 when cleared.
	 */
	public static long getScheduleOverrideTime() {
		return sp().getLong(SCHEDULE_OVERRIDE_TIME, 0L);
	}

	public static void setScheduleOverrideTime(long time) {
		sp().edit().putLong(SCHEDULE_OVERRIDE_TIME, time).apply();
	}

	public static void setSwitchPending(boolean pending) {
		putBoolean(SWITCH_PENDING, pending);
	}

	public static boolean isActiveNotifyEnabled() {
		return getBoolean(ACTIVE_NOTIFY, true);
	}

	/* Numbers */

	/**
	 * How many trailing digits two numbers must share to match.
	 */
	public static int getMatchDigits() {
		return getInt(key(R.string.cfg_number_digit_comparison), 7);
	}

	public static boolean isNormalizeNumbers() {
		return getBoolean(NORMALIZE_NUMBERS, true);
	}

	public static boolean isFormatNumbers() {
		return getBoolean(FORMAT_NUMBERS, false);
	}

	/* Logs */

	/**
	 * Bit 2 shows calls, bit 1 messages.
	 */
	public static int getLogFilter() {
		// The default of 3 sets both bits, so calls and messages are both shown until a filter is
		// changed.
		return getInt(LOG_FILTER, 3);
	}

	public static void enableFilter(int bit) {
		sp().edit().putInt(LOG_FILTER, getLogFilter() | bit).apply();
	}

	public static void disableFilter(int bit) {
		// The mask clears only the given bit. For example, disableFilter(2) on 3 stores 1, and
		// enableFilter(2) on 1 stores 3 again.
		sp().edit().putInt(LOG_FILTER, getLogFilter() & ~bit).apply();
	}

	public static boolean shouldSweepLogs() {
		return getBoolean(key(R.string.pref_privatize_logs), false);
	}

	/* Notifications and the block offer */

	public static boolean isNotificationEnabled() {
		return getBoolean(key(R.string.cfg_hidden_persistent), false);
	}

	public static boolean isCustomNotification() {
		return getBoolean(key(R.string.cfg_hidden_persistent_use_custom), false);
	}

	public static String getNotificationTitle() {
		return getString(key(R.string.cfg_hidden_persistent_title), "");
	}

	public static String getNotificationSubtitle() {
		return getString(key(R.string.cfg_hidden_persistent_subtext), "");
	}

	/**
	 * True once a text colour has been picked.
	 */
	public static boolean isCustomTextColor() {
		// contains is used instead of comparing values, because the getter's default 0xff000000
		// cannot tell "never picked" from a picked opaque black.
		return sp().contains(key(R.string.cgf_hidden_persistent_color));
	}

	public static int getCustomTextColor() {
		return getInt(key(R.string.cgf_hidden_persistent_color), 0xff000000);
	}

	public static boolean isSmallIconVisible() {
		return getBoolean(key(R.string.cfg_hidden_persistent_icon), true);
	}

	public static int getPersistentIconIndex() {
		return getInt(key(R.string.virt_cfg_hidden_persistent_icon_res), 0);
	}

	public static void setPersistentIconIndex(int index) {
		putInt(key(R.string.virt_cfg_hidden_persistent_icon_res), index);
	}

	/**
	 * What a tap on the persistent notification opens (cfg_persistent_click_action): "logs",
	 * "profiles", "qprofiles" (the quick profile switch), "none", else the main screen.
	 */
	public static PendingIntent getOpenAppIntent(Context ctx) {
		// Every value other than the four named ones, including the default "main", opens the main
		// screen.
		final String action = getString(key(R.string.cfg_persistent_click_action), "main");
		// For "none", the tap is routed to a service intent carrying the NONE action instead of an
		// activity, so no screen is started by this branch.
		if ("none".equals(action))
			return PendingIntent.getService(ctx, 0, PhoneManager.createActionIntent("NONE"), PendingIntent.FLAG_UPDATE_CURRENT);

		final Intent intent;
		if ("logs".equals(action))
			intent = LogActivity.createIntent(ctx);
		else if ("profiles".equals(action))
			intent = ProfilesActivity.createIntent(ctx);
		else if ("qprofiles".equals(action))
			intent = ProfileChangeDialog.newIntent();
		else
			intent = MainActivity.newIntent();
		// FLAG_ACTIVITY_NEW_TASK is needed because a PendingIntent fired from a notification
		// starts the activity from outside any of the app's tasks.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With request code 0 and FLAG_UPDATE_CURRENT, a matching PendingIntent that already
		// exists is reused with its extras replaced instead of a second one being made.
		return PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static boolean showDisabledIcon() {
		return getBoolean(DISABLED_ICON, false);
	}

	/**
	 * "open_program", "clear", "none", or anything else for the log screen.
	 */
	public static String getNotificationAction() {
		return getString(key(R.string.cfg_event_notify_click_action), "");
	}

	public static boolean isOfferEnabled() {
		return getBoolean(OFFER, true);
	}

	public static void setOfferEnabled(boolean enabled) {
		putBoolean(OFFER, enabled);
	}

	public static boolean isOfferBlockEnabled() {
		return getBoolean(OFFER_BLOCK, true);
	}

	public static void setOfferBlockEnabled(boolean enabled) {
		putBoolean(OFFER_BLOCK, enabled);
	}

	public static boolean isStartToastEnabled() {
		return getBoolean(START_TOAST, true);
	}

	public static boolean isDataTestDisabled() {
		return getBoolean(DATA_TEST_DISABLED, false);
	}

	/* Widget, launcher, hidden mode */

	public static int getWidgetIconIndex() {
		return getInt(key(R.string.cfg_widget_icon), 0);
	}

	public static void setWidgetIconIndex(int index) {
		putInt(key(R.string.cfg_widget_icon), index);
	}

	public static String getWidgetClickTarget() {
		return getString(key(R.string.cfg_widget_click_action), "qprofiles");
	}

	public static boolean isProfileNameVisible() {
		return getBoolean(key(R.string.cfg_show_widget_text), true);
	}

	public static boolean isUnreadCounterEnabled() {
		return getBoolean(key(R.string.cfg_widget_show_counter), true);
	}

	public static int getLauncherAliasIndex() {
		return getInt(key(R.string.virt_cfg_obfuscation_launcher), 0);
	}

	public static void setLauncherAliasIndex(int index) {
		putInt(key(R.string.virt_cfg_obfuscation_launcher), index);
	}

	public static boolean isLauncherHidden() {
		return getBoolean(key(R.string.cfg_hide_from_launcher), false);
	}

	public static boolean launchInNewTask() {
		return getBoolean(NEW_TASK, false);
	}

	/**
	 * Empty when no password is set.
	 */
	public static String getPassword() {
		return getString(key(R.string.virt_cfg_password), "");
	}

	public static void setPassword(String password) {
		putString(key(R.string.virt_cfg_password), password);
	}

	public static boolean isPasswordEnabled() {
		return getBoolean(key(R.string.cfg_password_protect), false);
	}

	public static boolean isLockOnScreenOff() {
		return getBoolean(LOCK_ON_SCREEN_OFF, false);
	}

	public static boolean isDialLaunchEnabled() {
		return getBoolean(DIAL_LAUNCH, false);
	}

	public static String getDialLaunchNumber() {
		return getString(DIAL_LAUNCH_NUMBER, "");
	}

	public static boolean isFullscreen() {
		return getBoolean(key(R.string.cfg_fullscreen), false);
	}

	/* Tooltips and tutorials */

	public static boolean isTooltipsEnabled() {
		return getBoolean(TOOLTIPS, true);
	}

	public static void setTooltipsEnabled(boolean enabled) {
		putBoolean(TOOLTIPS, enabled);
	}

	/**
	 * The tutorials are offered twice at most; each true answer counts as one offer.
	 */
	public static boolean shouldShowTutorials() {
		// The counter is stored before true is returned, so every true answer uses up one prompt.
		// Counts 0 and 1 return true and store 1 and 2; from count 2 on, the answer is false.
		final int count = getTutorialPromptCount();
		if (count >= 2)
			return false;
		putInt(TUTORIAL_PROMPTS, count + 1);
		return true;
	}

	public static int getTutorialPromptCount() {
		return getInt(TUTORIAL_PROMPTS, 0);
	}

	public static boolean isRootChecked() {
		return getBoolean(ROOT_CHECKED, false);
	}

	public static void setRootChecked(boolean checked) {
		putBoolean(ROOT_CHECKED, checked);
	}

	/* Licence */

	/**
	 * True when the key package is installed on the device.
	 */
	public static boolean isKeyInstalled() {
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent. The returned
			// info is not used; only whether the call succeeds matters.
			ctx().getPackageManager().getPackageInfo(KEY_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isFullVersion() {
		return isKeyInstalled();
	}

	/**
	 * Without the key, the trial ends TRIAL_DAYS after the application was first installed.
	 */
	public static boolean isTrialExpired() {
		// With the key installed the trial never expires. Without it, day 14 and later count as
		// expired; for example, an install 14.5 days old gives trialDays 14.
		return !isFullVersion() && trialDays() >= TRIAL_DAYS;
	}

	/**
	 * Without the key, a purchase is proposed in the last days of the trial.
	 */
	public static boolean isTrialProposalDue() {
		if (isFullVersion())
			return false;
		final long days = trialDays();
		// A proposal is due on days 7 through 13. From day 14 the trial is expired instead, so the
		// two checks never hold at the same time.
		return days >= TRIAL_PROPOSAL_DAYS && days < TRIAL_DAYS;
	}

	private static long trialDays() {
		try {
			final long installed = ctx().getPackageManager().getPackageInfo(ctx().getPackageName(), 0).firstInstallTime;
			// Integer division floors to whole days: 20 days minus one millisecond gives 19. A
			// clock set before the install time gives a negative result, which is below both
			// thresholds.
			return (System.currentTimeMillis() - installed) / DAY;
		} catch (PackageManager.NameNotFoundException e) {
			// If this package's own info cannot be found, the trial counts as already at its end.
			return TRIAL_DAYS;
		}
	}

	/* Storage */

	private static Context ctx() {
		// BlacklistApp initialises BackgroundExecutor before AppSettings, so this fallback has a
		// context to return before init has run.
		return context != null ? context : BackgroundExecutor.getContext();
	}

	private static SharedPreferences sp() {
		return ctx().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Resolves a string resource id to the key under which that setting is stored.
	 */
	private static String key(int keyRes) {
		return ctx().getString(keyRes);
	}

	private static boolean getBoolean(String key, boolean def) {
		return sp().getBoolean(key, def);
	}

	private static void putBoolean(String key, boolean value) {
		sp().edit().putBoolean(key, value).apply();
	}

	private static int getInt(String key, int def) {
		return sp().getInt(key, def);
	}

	private static void putInt(String key, int value) {
		sp().edit().putInt(key, value).apply();
	}

	private static String getString(String key, String def) {
		return sp().getString(key, def);
	}

	private static void putString(String key, String value) {
		sp().edit().putString(key, value).apply();
	}

	/**
	 * The settings as the dialogs use them, keyed by string resource.
	 */
	public static final class Prefs {
		public boolean getBoolean(int keyRes, int defaultRes) {
			// The default comes from a boolean resource, so a dialog and any screen using the same
			// resource share one default.
			return AppSettings.getBoolean(key(keyRes), ctx().getResources().getBoolean(defaultRes));
		}

		public void putBoolean(int keyRes, boolean value) {
			AppSettings.putBoolean(key(keyRes), value);
		}

		/**
		 * Writes any pending change to storage now.
		 */
		public void save() {
			sp().edit().commit();
		}
	}
}
