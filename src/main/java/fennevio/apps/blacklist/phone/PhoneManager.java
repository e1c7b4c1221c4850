/*
 * Runs as a long-lived service that takes call and SMS events from a phone daemon, matches each
 * against the active profile's entry lists and sends a verdict back to the daemon. handleCommand
 * dispatches on the intent action. Call and SMS events are decoded and matched on background
 * threads. A config change refreshes the notification, widget, subscriptions, profile cache and
 * schedule alarm. matchReason runs the action chain of the first matching list, and the chain
 * reports back through the CallBlockListener callbacks, which encode a call verdict or re-inject
 * SMS parts. The resolveGroups and resolvePeoples flags, recomputed by invalidateProfileCache,
 * decide whether buildReason looks up contacts. Log sweeps run one queued message at a time on a
 * separate handler thread.
 */
package fennevio.apps.blacklist.phone;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.actions.Action;
import fennevio.apps.blacklist.actions.ActionRegistry;
import fennevio.apps.blacklist.actions.ActionType;
import fennevio.apps.blacklist.actions.PrivateConversationAction;
import fennevio.apps.blacklist.actions.Reason;
import fennevio.apps.blacklist.notifications.NotificationHelper;
import fennevio.apps.blacklist.notifications.NotificationIcon;
import fennevio.apps.blacklist.cache.ActionChain;
import fennevio.apps.blacklist.cache.Entry;
import fennevio.apps.blacklist.cache.EntryList;
import fennevio.apps.blacklist.cache.NotifyNumber;
import fennevio.apps.blacklist.cache.ProfileListEntry;
import fennevio.apps.blacklist.cache.ProfileListManager;
import fennevio.apps.blacklist.cache.Schedule;
import fennevio.apps.blacklist.cache.ScheduleCache;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.EntryType;
import fennevio.apps.blacklist.db.raw.RawActionChainItem;
import fennevio.apps.blacklist.ui.BlockOfferDialog;
import fennevio.apps.blacklist.ui.ProfilesActivity;
import fennevio.apps.blacklist.ui.SchedulesActivity;
import fennevio.apps.blacklist.ui.widgets.ProfileChangeWidgetProvider;
import fennevio.apps.blacklist.utils.HistoryEntry;
import fennevio.apps.blacklist.utils.LabeledEntry;
import fennevio.apps.blacklist.utils.LogUtils;
import fennevio.apps.blacklist.utils.NumberUtils2;
import fennevio.apps.blacklist.utils.chains.ActionChainBuilder;

import java.util.ArrayList;
import java.util.Locale;

import tiny.lib.log.AppLog;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.app.BaseService;
import tiny.lib.misc.shell.RootShell;
import tiny.lib.misc.utils.BitmapUtils;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.misc.utils.ThreadUtils;
import tiny.lib.phone.calls.CallAction;
import tiny.lib.phone.calls.CallEvent;
import tiny.lib.phone.calltype.CallType;
import tiny.lib.phone.sms.ByteCodec;
import tiny.lib.phone.sms.SmsEvent;
import tiny.lib.phone.daemon.commands.DaemonIntents;
import tiny.lib.phone.daemon.service.PhoneDaemonManager;
import tiny.lib.phone.utils.service.DaemonClient;

/**
 * The service is its own CallBlockListener, so the Reasons it builds route chain results back into
 * onCallBlockChanged and onSmsBlockChanged; as Handler.Callback it serves the sweep handler
 * thread.
 */
public class PhoneManager extends BaseService implements Handler.Callback, CallBlockListener {
  /**
   * Read only from config-changed intents, to decide whether to schedule one delayed config rerun
   * after boot.
   */
  private static final String EXTRA_ON_BOOT = "is_on_boot";
  /**
   * Once set true it is never reset in this class, so later config-changed intents neither re-read
   * the extra nor schedule another delayed rerun.
   */
  public static boolean booting;

  /**
   * When true on a config-changed intent, a start toast may be shown ten seconds later.
   */
  private static final String EXTRA_DAEMON_STARTED = "daemon_started";
  /**
   * This and the SMS action are handed to the daemon in requestSubscription, so daemon events come
   * back as service intents carrying these actions.
   */
  private static final String ACTION_CALL_EVENT = "call_manager_call_event";
  private static final String ACTION_SMS_EVENT = "call_manager_sms_event";
  private static final String ACTION_CONFIG_CHANGED = "config_changed";
  /**
   * Shared by updateNotification for both posting and cancelling, so the two always address the
   * same notification.
   */
  private static final int PERSISTENT_NOTIFICATION_ID = 16;

  /**
   * Both start true so that contact lookups happen until invalidateProfileCache has scanned the
   * active profile.
   */
  private boolean resolvePeoples = true;
  private boolean resolveGroups = true;
  /**
   * Filled lazily by getAlarmManager; use that getter rather than the field.
   */
  private AlarmManager alarmManager;
  /**
   * Created on first use by getPrivatizeHandler; handles SWEEP_LOGS messages only.
   */
  private Handler privatizeHandler;

  /**
   * Lets the static reason builders produce Reasons whose block callbacks go nowhere, since no
   * service instance is involved.
   */
  private static NoOpCallback noOpCallback = new NoOpCallback();

  private static class NoOpCallback implements CallBlockListener {
    @Override
    public void onCallBlockChanged(Reason reason, CallBlockMode mode) {}

    @Override
    public void onSmsBlockChanged(Reason reason, boolean blocked) {}
  }

  /**
   * A null number becomes the empty string. Unlike buildReason, this always looks up the contact
   * key and groups, whatever the resolve flags, and passes skipReceived as false.
   */
  public static Reason reasonForCall(String number) {
    String numberValue = number == null ? "" : number;
    String contactKey = NumberUtils2.getContactKey(numberValue);
    String[] groups = NumberUtils2.getContactGroups(contactKey);
    CallEvent call = CallEvent.fromNumber(numberValue);
    return new Reason(noOpCallback, numberValue, call, null,
                      !StringUtils.isEmpty(contactKey), groups, false);
  }

  /**
   * Null number and body become empty strings before the SmsEvent is made; contact lookups always
   * run, as in reasonForCall.
   */
  public static Reason reasonForSms(String number, String body) {
    String numberValue = number == null ? "" : number;
    String bodyValue = body == null ? "" : body;

    String contactKey = NumberUtils2.getContactKey(numberValue);
    String[] groups = NumberUtils2.getContactGroups(contactKey);
    SmsEvent sms = SmsEvent.create(numberValue, bodyValue);
    return new Reason(noOpCallback, numberValue, null, sms,
                      !StringUtils.isEmpty(contactKey), groups, false);
  }

  /**
   * A null or empty action leaves the intent without an action; handleCommand then falls into the
   * generic branch and matches nothing.
   */
  public static Intent createActionIntent(String action) {
    Intent result = IntentUtils.createIntent(PhoneManager.class);
    if (!StringUtils.isEmpty(action)) {
      result.setAction(action);
    }

    return result;
  }

  /**
   * Uses the BackgroundExecutor context, so it can be called from static code without a service
   * instance.
   */
  public static void sendAction(String action) {
    Context context = BackgroundExecutor.getContext();
    context.startService(createActionIntent(action));
  }

  public PhoneManager() {
    setMode(1);
    setSticky(true);
    setRedeliver(false);
  }

  private synchronized void initState() {}

  @Override
  public void onCreate() {
    super.onCreate();
    initState();
  }

  /**
   * Get AlarmManager instance.
   *
   * @return The alarm manager
   */
  public AlarmManager getAlarmManager() {
    // Looked up once and cached; setAlarm and handleAlarm call this several times per run.
    if (alarmManager == null) {
      alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
    }

    AppLog.assertTrue(alarmManager != null, "Failed to get AlarmManager!");
    return alarmManager;
  }

  @Override
  public void onDestroy() {
    releaseState();
    super.onDestroy();
  }

  /**
   * Only the bundle parsing runs on the calling thread. If CallEvent.fromBundle returns null, the
   * event is dropped and no verdict is sent.
   */
  protected void handleCallEvent(Intent intent) {
    AppLog.info("PhoneManager.handleCallEvent(%s)", intent.getStringExtra("type"));
    final CallEvent callEvent = CallEvent.fromBundle(intent.getExtras());
    if (callEvent != null) {
      ThreadUtils.runInBackground(new Runnable() {
        @Override
        public void run() {
          handleCallEventAsync(callEvent);
        }
      });
    }
  }

  /**
   * Both the call and the SMS subscription are always sent, whatever callsOrSms holds. The final
   * DaemonClient message carries this process's uid and package name.
   */
  protected void requestSubscription(boolean callsOrSms) {
    AppLog.debug("PhoneManager.requestSubscription(%s)", callsOrSms);
    int flags = 4000;
    PhoneDaemonManager.getInstance().sendCommand("BaseCallHandler.ACTION_CALL_EVENT",
                                                 createActionIntent(ACTION_CALL_EVENT),
                                                 flags);
    PhoneDaemonManager.getInstance().sendCommand("BaseCallHandler.ACTION_SMS_EVENT",
                                                 createActionIntent(ACTION_SMS_EVENT), flags);

    DaemonClient.getInstance().send(15,
                                    android.os.Process.myUid(), BackgroundExecutor.getPackageName(),
                                    0);
  }

  /**
   * A null schedule means the default profile becomes active. Both settings screens are told to
   * reload in either case.
   */
  private void applySchedule(Schedule schedule) {
    AppLog.debug("PhoneManager.applySchedule(%s)", schedule);
    if (schedule != null) {
      AppSettings.setActiveProfileId(schedule.schedule.profileId, true);
    }
    else {
      AppSettings.setActiveProfileId(AppSettings.getDefaultProfileId(), true);
    }
    sendBroadcast(SchedulesActivity.createConfigChangedIntent());
    sendBroadcast(ProfilesActivity.createConfigChangedIntent());
  }

  private synchronized void releaseState() {}

  /**
   * Data toggling runs only below API 11.
   */
  private boolean isPreHoneycomb() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
  }

  /**
   * Runs the packaged script through a root shell, then keeps the session open for two seconds
   * before closing it. Any failure, including no shell being obtained, is only logged or silently
   * skipped.
   */
  private void disableData() {
    if (isPreHoneycomb() && !AppSettings.isDataTestDisabled()) {
      AppLog.verbose("DATA_TEST: set data disabled");
      String pkgName = getPackageName();
      final String cmd =
          "sh /data/data/" + pkgName + "/lib/librun.so " + pkgName + " dataDisable";
      try {
        RootShell session = RootShell.obtain();
        if (session != null && session.isAlive()) {
          session.run(cmd);
          Thread.sleep(2 * 1000);
          session.close();
        }
      } catch (Exception e) {
        AppLog.error("PhoneManager: disableData", e);
      }
    }
  }

  /**
   * Mirror of disableData with the dataEnable argument; the same API and setting checks apply.
   */
  private void enableData() {
    if (isPreHoneycomb() && !AppSettings.isDataTestDisabled()) {
      AppLog.verbose("DATA_TEST: set data enabled");

      String pkgName = getPackageName();
      final String cmd =
          "sh /data/data/" + pkgName + "/lib/librun.so " + pkgName + " dataEnable";
      try {
        RootShell session = RootShell.obtain();
        if (session != null && session.isAlive()) {
          session.run(cmd);
          Thread.sleep(2 * 1000);
          session.close();
        }
      } catch (Exception e) {
        AppLog.error("PhoneManager: enableData", e);
      }
    }
  }

  /**
   * At least one event is required. The call's number takes precedence over the SMS number, and
   * null becomes the empty string.
   */
  private Reason buildReason(CallEvent call, SmsEvent sms, boolean skipReceived) {
    if (call == null && sms == null) {
      throw new NullPointerException("call or sms must be not null");
    }

    String numberValue = call != null ? call.number : sms.number;
    numberValue = numberValue == null ? "" : numberValue;

    // The contact lookup is skipped unless some rule needs groups or people, leaving contactKey null and
    // passing false to Reason; groups is built only for group rules.
    String contactKey = resolveGroups || resolvePeoples ?
                     NumberUtils2.getContactKey(numberValue) : null;
    // With resolveGroups true, contactKey has always been looked up above, so groups come from a
    // real lookup, which may still yield no key.
    String[] groups = resolveGroups ? NumberUtils2.getContactGroups(contactKey) : null;

    // Passing this makes the chain's verdicts reach onCallBlockChanged and onSmsBlockChanged.
    return new Reason(this, numberValue, call, sms,
                      !StringUtils.isEmpty(contactKey), groups, skipReceived);
  }

  /**
   * The intent is used only for logging, so null is fine; handleCommand calls this with null on
   * config change and after a restart with no intent.
   */
  private void handleAlarm(Intent intent) {
    AppLog.debug("PhoneManager.handleAlarm(%s)", intent);
    if (AppSettings.isServiceEnabled() && AppSettings.isSchedulesEnabled()) {
      Schedule schedule = BlacklistDb.getInstance().schedules.getCurrentSchedule(
          System.currentTimeMillis());
      // A schedule found for now can still be inactive given the override time. Example: if the
      // user overrode schedules until later today, schedule becomes null and the default profile
      // applies.
      if (ScheduleCache.isInactiveNow(schedule, AppSettings.getScheduleOverrideTime(),
                                      System.currentTimeMillis())) {
        AppLog.debug("PhoneManager.handleAlarm(): current schedule is inactive");
        schedule = null;
      }

      // A disabled schedule is treated like no schedule, so the default profile becomes active.
      applySchedule(schedule == null || !schedule.schedule.disabled ? schedule : null);
      // Re-arms the alarm for the next schedule event, so each alarm firing schedules the
      // following one.
      setAlarm();
    }
    else {
      AppLog.debug("PhoneManager.handleAlarm(): service disabled, cancelling alarms", intent);
      // Cancels any pending schedule alarm and falls back to the default profile.
      getAlarmManager().cancel(alarmPendingIntent());
      applySchedule(null);
    }
  }

  /**
   * Only a new, still alive incoming call gets a verdict sent back from here; other call events
   * are matched with skipReceived set. When a chain handles the call, the verdict goes out through
   * onCallBlockChanged instead. Call events are handled one at a time, so a call's end never runs
   * while its ring still runs the chain.
   */
  private synchronized void handleCallEventAsync(final CallEvent call) {
    AppLog.debug("PhoneManager.handleCallEventAsync(%s)", call);
    AppLog.debug("Posting data: isNew: %s, callAlive:%s", call.isNew, call.callAlive);

    // Example: an outgoing call, or an incoming call that already ended, gives isNew false. It is
    // matched with skipReceived true and gets no verdict from this method.
    boolean isNew = call.isNew && call.callAlive && call.direction == CallType.Incoming;
    if (!AppSettings.isServiceEnabled()) {
      if (isNew) {
        // With the service off, only a live new incoming call is answered, with Allow; every other
        // event is dropped unmatched.
        sendCallResult(call, CallBlockMode.Allow);
      }
      return;
    }

    Reason reason = buildReason(call, null, !isNew);
    matchReason(reason);
    if (!reason.getHandled()) {
      if (isNew) {
        // The offer runs on its own background thread, so the Allow below is not delayed by it.
        showBlockOffer(reason);
      }

      if (isNew) {
        sendCallResult(call, CallBlockMode.Allow);
      }
    }
  }

  /**
   * The offer runs only when it is enabled and the number is no contact's, and only if no
   * Number, Unknown or Restricted entry already matches.
   */
  private void showBlockOffer(final Reason reason) {
    ThreadUtils.runInBackground(new Runnable() {
      @Override
      public void run() {
        // This contact lookup ignores the resolve flags, so the offer check works even when
        // buildReason skipped lookups.
        boolean isContact = NumberUtils2.getContactKey(reason.number) != null;
        if (!AppSettings.isOfferEnabled() || isContact) {
          return;
        }

        boolean shouldShow = true;
        for (EntryList list : BlacklistDb.getInstance().entryLists.getAll()) {
          for (Entry entry : list.getAll()) {
            // break leaves only the inner loop. The remaining lists are still scanned, but nothing
            // sets shouldShow back to true.
            if ((entry.entry.type == EntryType.Number || entry.entry.type == EntryType.Unknown ||
                 entry.entry.type == EntryType.Restricted) && entry.matches(reason)) {
              shouldShow = false;
              break;
            }
          }
        }

        if (shouldShow) {
          NotifyNumber number = null;
          // The first stored NotifyNumber that matches is reused; otherwise a new row holding this
          // number is created and saved.
          for (NotifyNumber n : BlacklistDb.getInstance().notifyNumbers.getAll()) {
            if (n.matches(reason)) {
              number = n;
              break;
            }
          }

          if (number == null) {
            number = BlacklistDb.getInstance().notifyNumbers.create();
            number.notifyNumber.number = reason.number;
            number.notifyNumber.save();
          }

          // A stored number whose shouldNotify is false gets no offer. ncount is shown as the
          // notification's count.
          if (number.notifyNumber.shouldNotify) {
            Notification notification;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(PhoneManager.this);
            builder.setSmallIcon(R.drawable.ic_notify_offer_3).setContentTitle(
                getString(R.string.offer_title)).setContentText(
                getString(R.string.offer_text, number.getDisplayName())).setLargeIcon(
                BitmapUtils.loadBitmap(getResources(),R.drawable.ic_notify_offer_3)).setNumber(number.notifyNumber.ncount)
                   .setContentIntent(PendingIntent.getActivity(PhoneManager.this, 0,
                                                               BlockOfferDialog.newIntent(
                                                                   number.notifyNumber._id), 0));

            notification = builder.getNotification();

            // Keyed by the stored row's _id rather than a fixed id.
            NotificationHelper.getInstance().notifyCustom(number.notifyNumber._id, notification);
          }
        }

      }
    });

  }

  /**
   * Looks up the registered PrivateConversation action and casts it; the cast fails if the
   * registry returns another type.
   */
  private void handlePrivateConversation(Intent intent) {
    PrivateConversationAction action =
        (PrivateConversationAction) ActionRegistry.getAction(ActionType.PrivateConversation);
    action.requestClean(intent);
  }

  private void sweepLogs(boolean log, boolean force) {
    // The visitor runs only PrivateConversation actions, with the reason forced, and returns false
    // for every item.
    final ActionChain.Visitor visitor = new ActionChain.Visitor() {
      @Override
      public boolean visit(ActionChain chain, Action action, RawActionChainItem chainItem,
                           Reason reason) {
        if (action instanceof PrivateConversationAction) {
          AppLog.debug("handlePrivatizeLogs():  executing action");
          reason.setForced(true);
          action.execute(reason, chainItem);
        }

        return false;
      }
    };

    // Sweeps only while the service is enabled, and only if the setting allows it or the caller
    // forces it. The toast below is shown whenever log is true, even when nothing was swept.
    if (AppSettings.isServiceEnabled() && (AppSettings.shouldSweepLogs() || force)) {
      ProfileListManager profileManager = AppSettings.getActiveProfile();
      ArrayList<HistoryEntry> entries = new ArrayList<HistoryEntry>();

      LogUtils.fillCallLog(entries);
      for (HistoryEntry entry : entries) {
        // Each call log entry is replayed through the active profile's chains by its displayName.
        ActionChainBuilder builder = new ActionChainBuilder(profileManager,
                                                            entry.displayName);
        builder.setCallback(visitor);
        builder.runChains();
      }

      entries.clear();
      LogUtils.fillSmsLog(entries);
      for (HistoryEntry entry : entries) {
        // SMS log entries are cast to LabeledEntry so their label can be passed. A
        // ClassCastException here ends the sweep, and handleMessage catches it.
        LabeledEntry labeledEntry = (LabeledEntry) entry;
        ActionChainBuilder builder = new ActionChainBuilder(profileManager,
                                                            entry.displayName,
                                                            labeledEntry.label);
        builder.setCallback(visitor);
        builder.runChains();
      }
    }

    if (log) {
      // Shown through BackgroundExecutor rather than from the sweep handler thread.
      BackgroundExecutor.post(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(BackgroundExecutor.getContext(), "Logs sweeped", Toast.LENGTH_SHORT).show();
        }
      });
    }
  }

  private void handleSmsEventAsync(ByteCodec smsIntent, boolean skipReceived) {
    AppLog.debug("PhoneManager.handleSmsEventAsync(%s,%s)", smsIntent, skipReceived);

    // Binary messages are not matched; they are encoded with false and sent straight back to the
    // daemon.
    if (smsIntent.isBinary()) {
      PhoneDaemonManager.getInstance().sendIntentWithFlags(DaemonIntents.build(smsIntent.encode(false)),
                                                          4000, smsIntent.requestId);
      return;
    }

    SmsEvent sms = SmsEvent.fromCodec(smsIntent);

    // A new message that fails to parse, or that has several parts, has its original intent sent
    // back encoded with true. A parsed multipart message has its parts re-injected separately
    // below.
    if (!skipReceived && (sms == null || sms.parts.size() > 1)) {
      PhoneDaemonManager.getInstance().sendIntentWithFlags(DaemonIntents.build(smsIntent.encode(true)),
                                                          4000, smsIntent.requestId);
    }

    if (!AppSettings.isServiceEnabled()) {
      if (!skipReceived) {
        // With the service off, new messages are re-injected unblocked, and already received ones
        // are ignored.
        postInjectMultipartSms(sms, false);
      }
      return;
    }

    // A message already flagged blocked but not handled is re-injected unblocked without matching.
    if (sms != null && sms.blocked && !sms.handled) {
      postInjectMultipartSms(sms, false);
      return;
    }

    if (sms != null) {
      Reason reason = buildReason(null, sms, skipReceived);
      matchReason(reason);
      // Unhandled new messages are re-injected; handled ones are re-injected from onSmsBlockChanged
      // with the chain's flag.
      if (!skipReceived && !reason.getHandled()) {
        postInjectMultipartSms(sms, false);
      }
    }
  }

  /**
   * The profile name comes from the intent's data string and is compared ignoring case. Every
   * profile with that name is applied in turn, so with duplicate names the last one wins and the
   * config change is sent once per match.
   */
  private void handleProfileSwitch(Intent intent) {
    if (!StringUtils.isEmpty(intent.getDataString())) {
      String profileName = intent.getDataString();
      for (ProfileListManager profileManager : BlacklistDb.getInstance().profiles.getAll()) {
        if (profileName.equalsIgnoreCase(profileManager.profile.name)) {
          AppSettings.setSwitchPending(false);
          AppSettings.setActiveProfileId(profileManager.profile._id, false);
          sendAction(ACTION_CONFIG_CHANGED);
          sendBroadcast(ProfilesActivity.createConfigChangedIntent());
        }
      }
    }
  }

  /**
   * Both flags are set true first, so buildReason calls on other threads still do lookups while
   * the scan runs. Example: a single Group entry sets both flags true, and only an InPeoples entry
   * sets just resolvePeoples.
   */
  private void invalidateProfileCache() {
    AppLog.error("PhoneManager.invalidateProfileCache");
    resolveGroups = true;
    resolvePeoples = true;

    boolean groupsForced = false;
    boolean peoplesForced = false;

    for (ProfileListEntry profileListEntry : AppSettings.getActiveProfile().getItems()) {
      for (Entry entry : profileListEntry.list.getAll()) {
        EntryType type = entry.entry.type;
        groupsForced = groupsForced || type == EntryType.Group;
        // Once groupsForced is true, peoplesForced is true too.
        peoplesForced = peoplesForced || groupsForced || type == EntryType.InPeoples ||
                        type == EntryType.NotInPeoples;
      }
    }

    resolvePeoples = peoplesForced;
    resolveGroups = groupsForced;

    AppLog.debug("PhoneManager.invalidateProfileCache resolveGroups: %s, resolvePeoples %s",
                 groupsForced, peoplesForced);
  }

  private void invalidateProfileCacheAsync() {
    // Scans the profile off the command thread; events handled before it finishes use the previous
    // flag values.
    ThreadUtils.runInBackground(new Runnable() {
      @Override
      public void run() {
        invalidateProfileCache();
      }
    });
  }

  /**
   * Profile items are tried in order. In each item's list, the first matching entry stops the scan
   * of that list, and its chain runs only when the chain id is positive and the chain exists.
   * Example: if item A matches but has no chain, the reason stays unhandled and item B's list is
   * tried next. Returns true as soon as an item leaves the reason handled.
   */
  private boolean matchReason(Reason reason) {
    AppLog.debug("PhoneManager.matchReason(%s)", reason);
    ProfileListManager profile = AppSettings.getActiveProfile();
    reason.profile = profile;

    for (ProfileListEntry profileEntry : profile.getItems()) {
      for (Entry entry : profileEntry.list.getAll()) {
        if (entry.matches(reason)) {
          int chainId = profileEntry.getActionChainId();
          reason.contact = entry;
          ActionChain chain = chainId > 0 ?
                              BlacklistDb.getInstance().actionChains.get(
                                  chainId) : null;
          if (chain != null) {
            reason.listEntry = profileEntry;
            chain.execute(reason);
          }
          break;
        }
      }

      if (reason.getHandled()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Every non-null part is sent with the same block flag and its own requestId; a null sms sends
   * nothing.
   */
  private void postInjectMultipartSms(SmsEvent sms, boolean block) {
    AppLog.info("PhoneManager", "postInjectMultipartSms(): sms: %s", sms);

    if (sms != null) {
      for (ByteCodec message : sms.parts) {
        if (message != null) {
          PhoneDaemonManager.getInstance().sendIntentWithFlags(DaemonIntents.build(message.encode(block)),
                                                              4000, message.requestId);
        }
      }
    }
  }

  private static final int SWEEP_LOGS = 1;

  private void sendSweepMessage(boolean log, boolean force) {
    // Any sweep still queued is dropped first, so at most one pending sweep uses the newest flags.
    // The booleans travel as 1 or 0 in arg1 and arg2.
    getPrivatizeHandler().removeMessages(SWEEP_LOGS);
    getPrivatizeHandler().obtainMessage(SWEEP_LOGS, log ? 1 : 0, force ? 1 : 0).sendToTarget();
  }

  private void sendCallResult(CallEvent call, CallBlockMode mode) {
    Bundle bundle = new Bundle();
    bundle.putString("key", call.key);
    bundle.putInt("action", mode.value);
    bundle.putInt("id", 1);
    // The verdict is the CallAction for mode.value, addressed by the call key and tagged with the
    // call's requestId.
    PhoneDaemonManager.getInstance().sendIntentWithFlags(DaemonIntents.build(call.key,
                                                              CallAction.fromValue(mode.value)),
                                                        4000, call.requestId);
  }

  private void setAlarm() {
    AppLog.debug("PhoneManager.setAlarm()");
    // Cancelling first with an equal PendingIntent means only one schedule alarm is pending at a
    // time. It wakes the device at the next schedule event time.
    getAlarmManager().cancel(alarmPendingIntent());
    getAlarmManager()
        .set(AlarmManager.RTC_WAKEUP, BlacklistDb.getInstance().schedules.getNextEventTime(),
             alarmPendingIntent());
  }

  private void updateNotification() {
    if (AppSettings.isNotificationEnabled()) {
      Notification notification;
      NotificationCompat.Builder builder;
      // With the service off and showDisabledIcon not set, the persistent notification is removed
      // rather than updated.
      if (!AppSettings.isServiceEnabled() && !AppSettings.showDisabledIcon()) {
        NotificationHelper.getInstance().cancel(PERSISTENT_NOTIFICATION_ID);
        return;
      }

      builder = new NotificationCompat.Builder(this);
      // A null entry for the stored icon index falls back to the default icon.
      NotificationIcon ni = NotificationIcon.getAll().get(AppSettings.getPersistentIconIndex());
      int icon = ni != null ? ni.resId : NotificationIcon.getDefault().resId;
      builder.setSmallIcon(icon);
      builder.setOngoing(true).setWhen(0);
      final RemoteViews contentView =
          new RemoteViews(getPackageName(), R.layout.presistent_notify_view);
      PendingIntent pit = AppSettings.getOpenAppIntent(this);
      builder.setContentIntent(pit);
      // A transparent small icon replaces the chosen one when the small icon is set hidden; the
      // chosen icon still appears in the custom layout.
      if (!AppSettings.isSmallIconVisible()) {
        builder.setSmallIcon(R.drawable.ic_transparent);
      }
      if (AppSettings.isCustomNotification()) {
        builder.setContent(contentView);
        contentView.setImageViewResource(R.id.pi_image, icon);
        contentView.setTextViewText(R.id.title, AppSettings.getNotificationTitle());
        contentView.setTextViewText(R.id.subtext, AppSettings.getNotificationSubtitle());
        if (AppSettings.isCustomTextColor()) {
          contentView.setInt(R.id.title, "setTextColor", AppSettings.getCustomTextColor());
          contentView.setInt(R.id.subtext, "setTextColor", AppSettings.getCustomTextColor());
        }
      }
      else {
        // The standard text shows the unread call and SMS counts, plus the active profile's name
        // while the service is enabled.
        int nCalls = BlacklistDb.getInstance().getUnreadCallCount();
        int nSms = BlacklistDb.getInstance().getUnreadSmsCount();
        if (AppSettings.isServiceEnabled()) {
          builder
              .setContentTitle(getString(R.string.app_name))
              .setContentText(getString(R.string.fmt_persistent_notification,
                                        AppSettings.getActiveProfile().profile.name,
                                        nCalls, nSms)).setContentIntent(pit);
        }
        else {
          builder
              .setContentTitle(getString(R.string.app_name))
              .setContentText(getString(R.string.fmt_persistent_notification_disabled, nCalls, nSms))
              .setContentIntent(pit);
        }
      }

      notification = builder.getNotification();

      NotificationHelper.getInstance()
          .notifyWithId(PERSISTENT_NOTIFICATION_ID, notification);
    }
    else {
      // With notifications disabled, the persistent notification is cancelled.
      NotificationHelper.getInstance()
          .cancel(PERSISTENT_NOTIFICATION_ID);
    }
  }

  private void resetState() {
  }

  private void updateWidget() {
    ProfileChangeWidgetProvider.updateWidgets(this, null);
  }


  private PendingIntent alarmPendingIntent() {
    // Every call builds the same service intent and request code, so PendingIntent equality lets
    // setAlarm and handleAlarm cancel the alarm set earlier.
    return PendingIntent
        .getService(this, 0,
                    PhoneManager.createActionIntent("ACTION_ALARM_ACTION"),
                    PendingIntent.FLAG_UPDATE_CURRENT);

  }

  /**
   * Synchronized so that concurrent first calls create only one handler thread, which delivers
   * messages to handleMessage.
   */
  private synchronized Handler getPrivatizeHandler() {
    if (privatizeHandler == null) {
      privatizeHandler = ThreadUtils.createHandler("PrivatizingThread", this);
    }

    return privatizeHandler;
  }

  @Override
  public boolean handleMessage(Message msg) {
    AppLog.debug("PhoneManager: PHandler: msg: %s", msg);
    switch (msg.what) {
      case SWEEP_LOGS: {
        try {
          // Exceptions from a sweep are logged here so the handler thread keeps serving later
          // messages; every message is reported as consumed.
          sweepLogs(msg.arg1 != 0, msg.arg2 != 0);
        }
        catch (Exception e) {
          AppLog.verbose("handlePrivatizeLogs(): error occurred", e);
        }
        break;
      }
    }

    AppLog.debug("PhoneManager: PHandler: Done, msg: %s", msg);
    return true;
  }

  @Override
  public void onCallBlockChanged(Reason reason, CallBlockMode mode) {
    AppLog.debug("PhoneManager.setCallBlock(%s, %s)", mode, reason);
    sendCallResult(reason.call, mode);
  }

  @Override
  public void onSmsBlockChanged(Reason reason, boolean blocked) {
    // Re-injects every part of the reason's SMS with the chain's block flag.
    AppLog.debug("PhoneManager.setSmsBlock(%s, %s)", blocked, reason);
    postInjectMultipartSms(reason.sms, blocked);
  }

  @Override
  protected void handleCommand(Intent intent) {
    // A null intent yields a null action and ends in the final branch, which runs handleAlarm. An
    // alarm intent also goes there.
    final String action = intent == null ? null : intent.getAction();

    AppLog.warn("PhoneManager.handleCommand(%s)", action);
    if (PhoneManager.ACTION_CALL_EVENT.equals(action)) {
      handleCallEvent(intent);
    }
    else if (PhoneManager.ACTION_SMS_EVENT.equals(action)) {
      handleSmsEvent(intent);
    }
    else if (PhoneManager.ACTION_CONFIG_CHANGED.equals(action)) {
      // Nothing is refreshed until the app is configured.
      if (AppSettings.isConfigured()) {
        AppSettings.getPrefs().save();
        resetState();
        updateWidget();
        updateNotification();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
          this.startForeground(61441, new Notification());
        }
        // Queues an unforced sweep without a toast, so it only runs when the sweep setting is on.
        sendSweepMessage(false, false);

        if (intent != null && !booting) {
          // On the first boot-flagged intent, a config rerun is scheduled 45 seconds later on the
          // elapsed-time clock without waking the device. The rerun intent has no boot extra.
          booting = intent.getBooleanExtra(EXTRA_ON_BOOT, false);
          if (booting) {
            AppLog.verbose("PhoneManager(): Booting...");
            PendingIntent pit =
                PendingIntent.getService(this, 0, PhoneManager.createActionIntent(PhoneManager.ACTION_CONFIG_CHANGED),
                                                PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() +
                                                            45000L, pit);
          }
        }

        invalidateProfileCacheAsync();
        handlePrivateConversation(intent);
        // Re-sends the daemon subscriptions on every config change.
        requestSubscription(true);

        if (intent.getBooleanExtra(EXTRA_DAEMON_STARTED, false)) {
          AppLog.info("PhoneManager", "handleConfigChanged(): daemon started.");
          if (AppSettings.isStartToastEnabled()) {
            AppLog.info("PhoneManager", "handleConfigChanged(): showing toast in 10 seconds.");
            BackgroundExecutor.postDelayed(new Runnable() {
              @Override
              public void run() {
                AppLog.info("PhoneManager", "handleConfigChanged(): Showing toast.");
                Toast.makeText(PhoneManager.this, String
                                   .format(Locale.getDefault(), "%s: %s",
                                                    getString(R.string.app_name),
                                                    getString(R.string.serviceStarted)),
                                     Toast.LENGTH_LONG).show();
              }
            }, 10 * 1000);
          }

        }

        // Re-applies the current schedule and re-arms the alarm on each config change.
        handleAlarm(null);

      }
    }
    else if (!"ACTION_ALARM_ACTION".equals(action) && intent != null) {
      if ("ACTION_PRIVATE_CONVERSATION".equals(action)) {
        handlePrivateConversation(intent);
      }
      else if ("enable_data".equals(action)) {
        enableData();
      }
      else if ("disable_data".equals(action)) {
        disableData();
      }
      else if ("ACTION_SWITCH_PROFILE".equals(action)) {
        handleProfileSwitch(intent);
      }
      else if ("ACTION_UPDATE_NOFTIFICATION".equals(action)) {
        updateNotification();
        updateWidget();
      }
      else if ("ACTION_CLEAR_NOTIFICATIONS".equals(action)) {
        NotificationHelper.getInstance().cancelAllReasons();
      }
      else if ("ACTION_SWEEP_LOGS".equals(action)) {
        sendSweepMessage(true, true);
      }


    }
    else {
      handleAlarm(intent);
    }
  }

  private void handleSmsEvent(Intent intent) {
    AppLog.info("PhoneManager", "handleSmsEvent(): %s", intent);
    final ByteCodec smsIntent = ByteCodec.fromBundle(intent.getExtras());
    if (smsIntent != null) {
      // Messages that are not new are matched with skipReceived set and never re-injected.
      final boolean skipReceived = !smsIntent.isNewMessage();

      // Text messages are always matched, and multipart ones only when new. Any other new message
      // goes straight back to the daemon encoded with false, and other messages that are not new
      // are ignored.
      if (smsIntent.isTextSms() || (smsIntent.isMultipartSms() && !skipReceived)) {
        ThreadUtils.runInBackground(new Runnable() {
          @Override
          public void run() {
            handleSmsEventAsync(smsIntent, skipReceived);
          }
        });
      }
      else if (!skipReceived) {
        PhoneDaemonManager.getInstance().sendIntentWithFlags(DaemonIntents.build(smsIntent.encode(false)),
                                                            4000, smsIntent.requestId);
      }
    }
  }
}
