/*
 * Moves conversations with matched numbers out of the system logs. execute stores a snapshot of
 * the triggering event in the private queue table and re-arms one shared alarm for a service
 * intent. requestClean posts message 1 to a background HandlerThread, where doClean reads a batch
 * of up to ten queued rows. For each number and type it copies the matching system call-log or SMS
 * entries into the app's own log and deletes them from the system store, then deletes the
 * processed queue rows and re-arms the alarm if more remain. The action reports itself disabled
 * and offers no preview or settings UI.
 */
package fennevio.apps.blacklist.actions;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.ActionChain;
import fennevio.apps.blacklist.cache.Entry;
import fennevio.apps.blacklist.db.raw.EntryType;
import fennevio.apps.blacklist.db.raw.RawActionChainItem;
import fennevio.apps.blacklist.db.raw.RawItemType;
import fennevio.apps.blacklist.db.raw.RawLogItem;
import fennevio.apps.blacklist.db.raw.RawPrivateQueue;
import fennevio.apps.blacklist.phone.PhoneManager;
import fennevio.apps.blacklist.utils.CallLogHelper;
import fennevio.apps.blacklist.utils.LogUtils;
import fennevio.apps.blacklist.utils.NumberEntry;

import java.util.ArrayList;
import java.util.List;

import tiny.lib.log.AppLog;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.misc.utils.collections.ItemCollection;
import tiny.lib.misc.utils.collections.SimpleItemCollection;
import tiny.lib.misc.utils.collections.Traversal;
import tiny.lib.phone.log.CallLogEntry;
import tiny.lib.phone.log.SmsLogEntry;
import tiny.lib.phone.utils.PhoneBookUtils;
import tiny.lib.sorm.DatabaseProvider;
import tiny.lib.sorm.PersistentQueries;
import tiny.lib.sorm.cursor.CloseableList;

public class PrivateConversationAction extends BaseAction {
    /**
     * Resolved at construction from the context held by BackgroundExecutor.
     */
    private AlarmManager alarmManager = (AlarmManager) BackgroundExecutor.getContext().getSystemService(Context.ALARM_SERVICE);
    private final HandlerThread handlerThread;
    private final CleanHandler cleanHandler;

    /**
     * One PendingIntent shared by all instances (request code 0, FLAG_UPDATE_CURRENT), so each
     * scheduleNext cancels and replaces the same alarm instead of stacking alarms.
     */
    private static final PendingIntent cleanIntent;

    static {
        Intent cleanReceiver = PhoneManager.createActionIntent("ACTION_PRIVATE_CONVERSATION");
        cleanIntent = PendingIntent.getService(BackgroundExecutor.getContext(),
            0, cleanReceiver, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public PrivateConversationAction() {
        // The thread is started before getLooper is called, because getLooper waits only on a
        // started thread until its looper exists.
        handlerThread = new HandlerThread("private-conversation-thread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        cleanHandler = new CleanHandler(handlerThread.getLooper());
    }

    /**
     * Runs clean passes one at a time on the background looper; 1 is the only message code
     * handled.
     */
    private class CleanHandler extends Handler {
        public CleanHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    doClean();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        private void doClean() {
            try {
                AppLog.debug("PrivateConversation.doClean()");

                // With the service off, queued rows are left in place for a later pass.
                if (!AppSettings.isServiceEnabled()) {
                    return;
                }

                // Batch size for each pass; a fillWhere return value above this triggers another
                // pass below.
                final int rows = 10;
                final ArrayList<RawPrivateQueue> queued = new ArrayList<RawPrivateQueue>();
                final int queuedCount = PersistentQueries.fillWhere(RawPrivateQueue.class,
                    DatabaseProvider.getDatabase(), queued, 0, rows, "number, type", null, null);

                final int queueSize = queued.size();

                if (queueSize < 1) {
                    return;
                }

                final String[] ids = new String[queueSize];
                ReasonType lastType = null;
                String lastNumber = null;

                for (int i = 0; i < queueSize; i++) {
                    final RawPrivateQueue queue = queued.get(i);
                    // Every fetched row's id is collected, including rows the check below skips,
                    // so the delete removes all of them.
                    ids[i] = Integer.toString(queue._id);

                    // Each sweep scans the whole system log for the number, so it runs once per
                    // run of adjacent rows sharing type and number. Example:
                    // (A,Call),(A,Call),(A,Sms),(B,Sms) gives three sweeps.
                    if (lastType != queue.itemType || !StringUtils.areEqual(lastNumber, queue.number)) {
                        lastType = queue.itemType;
                        lastNumber = queue.number;
                        logMatchingEvents(queue, lastNumber, lastType);
                    }
                }

                // Builds "_id IN (?,?,...)" with one placeholder per id (three rows give "_id IN
                // (?,?,?)"), so the ids are bound as arguments.
                StringBuilder selection = new StringBuilder().append("_id").append(" IN (");

                for (int i = 0; i < queueSize; i++) {
                    if (i > 0) {
                        selection.append(',');
                    }
                    selection.append('?');
                }

                selection.append(")");

                // Runs even when a sweep failed, because logMatchingEvents catches its own
                // exceptions.
                PersistentQueries.delete(RawPrivateQueue.class,
                    DatabaseProvider.getDatabase(), selection.toString(), ids);

                // When more rows exist than one batch, another alarm is armed; a null reason gives
                // the 10-second delay.
                if (queuedCount > rows) {
                    scheduleNext(null);
                }
            } catch (Exception e) {
                AppLog.warn("doClean(): database locked, retrying");
            }
        }

        /**
         * Copies each system log entry that matches into a RawLogItem, carrying list, profile,
         * cached name and group key from the queue row, then bulk-deletes the copied entries from
         * the system log. Only ReasonType.Call reads the call log; every other type is handled as
         * SMS.
         */
        void logMatchingEvents(final RawPrivateQueue queue, String number, ReasonType reasonType) {
            try {
                if (reasonType == null || StringUtils.isEmpty(number)) {
                    return;
                }

                AppLog.debug("PrivateConversation.doClean(%s,%s)", reasonType, number);
                // Built with reasonForCall for both calls and SMS; it is used only as the match
                // target for Entry.matchesNumber.
                final Reason reason = PhoneManager.reasonForCall(number);

                if (reasonType == ReasonType.Call) {
                    final ItemCollection<CallLogEntry> out = new SimpleItemCollection<CallLogEntry>();
                    final CloseableList<CallLogEntry> cl = PhoneBookUtils.createCallLogList();
                    cl.visitAll(new Traversal.Visitor<CallLogEntry>() {
                        @Override
                        public void visit(CallLogEntry param) {
                            if (Entry.matchesNumber(param.getNormalizedNumber(), reason)) {
                                final RawLogItem item = new RawLogItem();
                                item.itemType = RawItemType.Call;
                                item.number = param.getNumber();
                                item.date = param.getDate();
                                item.reasonList = queue.reasonList;
                                item.reasonProfile = queue.reasonProfile;
                                item.cachedName = queue.cachedName;
                                item.groupKey = queue.groupKey;

                                // The non-generated name is copied only when present; the SMS
                                // branch below does not copy it.
                                if (!StringUtils.isEmpty(queue.noGenName)) {
                                    item.noGenName = queue.noGenName;
                                }

                                item.eventType = CallLogHelper.toCallLogType(param.getTypeCode());
                                item.save();

                                out.add(param);
                            }
                        }
                    });

                    // Entries are gathered during the visit and deleted only after the list has
                    // been closed.
                    cl.close();
                    LogUtils.deleteCalls(out);
                } else {
                    final ItemCollection<SmsLogEntry> out = new SimpleItemCollection<SmsLogEntry>();
                    final CloseableList<SmsLogEntry> cl = PhoneBookUtils.createSmsLogList();
                    cl.visitAll(new Traversal.Visitor<SmsLogEntry>() {
                        @Override
                        public void visit(SmsLogEntry param) {
                            if (Entry.matchesNumber(param.getNormalizedAddress(), reason)) {
                                final RawLogItem item = new RawLogItem();
                                item.itemType = RawItemType.Sms;
                                item.number = param.getAddress();
                                item.date = param.getDate();
                                item.reasonList = queue.reasonList;
                                item.reasonProfile = queue.reasonProfile;
                                item.cachedName = queue.cachedName;
                                item.groupKey = queue.groupKey;
                                // SMS copies also keep the message body in data.
                                item.eventType = CallLogHelper.toSmsBoxType(param.getTypeCode());
                                item.data = param.getBody();
                                item.save();
                                out.add(param);
                            }
                        }
                    });

                    cl.close();
                    LogUtils.deleteSms(out);
                }
            } catch (Exception e) {
                AppLog.warn("doClean(): database locked, retrying");
            }
        }
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public View createPreview(Context context, ActionParams parms, View view, ViewGroup parent) {
        return null;
    }

    @Override
    public View createViewWithIds(Context ctx, ActionParams parms, View view, ViewGroup parent, int[] parmIds) {
        return null;
    }

    @Override
    public boolean saveSettingsWithIds(ActionParams parms, View view, int[] parmIds) {
        return false;
    }

    @Override
    public boolean execute(Reason reason, ActionParams parms) {
        AppLog.debug("ActionPrivateConversation.execute(%s)", reason);

        // The reason must carry a list entry, a profile and info; a null in those chains throws
        // before anything is saved.
        final RawPrivateQueue item = new RawPrivateQueue();

        item.number = reason.number;
        item.time = System.currentTimeMillis();
        item.itemType = reason.type;
        item.reasonList = reason.listEntry.list.list.name;
        item.reasonProfile = reason.profile.profile.name;

        final NumberEntry contact = reason.getInfo();
        item.groupKey = contact.getMatchKey();
        item.cachedName = contact.number;

        // Stores the contact's own name only for number entries whose name was not generated.
        if (reason.contact != null &&
            reason.contact.entry != null &&
            reason.contact.entry.type == EntryType.Number &&
            !reason.contact.entry.isGenName) {
            item.noGenName = reason.contact.entry.name;
        }

        item.save();

        // Each queued event re-arms the single alarm, so in a burst the clean pass waits for the
        // delay of the latest event.
        scheduleNext(reason);

        return false;    /// always false
    }

    @Override
    public boolean runChain(Reason reason, ActionParams parms, List<RawActionChainItem> items, ActionChain.Visitor visitor) {
        return false;    /// never run chain
    }

    void scheduleNext(final Reason reason) {
        alarmManager.cancel(cleanIntent);
        // Delay is 4 s for a non-SMS reason whose call has ended and 10 s otherwise, while a
        // forced reason uses 0.5 s. Examples: SMS gives 10000 ms, ended call 4000, forced 500. A
        // non-SMS reason needs a non-null call here.
        long time = reason != null && reason.type != ReasonType.Sms && !reason.call.callAlive ? 4000 : 10000;

        if (reason != null && reason.getForced()) {
            time = 500;
        }

        // ELAPSED_REALTIME does not wake a sleeping device, so the pass may run later than the
        // delay.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + time, cleanIntent);
    }

    @Override
    public void addIconIds(ActionParams parms, ArrayList<Integer> list) {
        addIconId(R.drawable.ic_action_stat_private_conversation, list);
    }

    public void requestClean(Intent intent) {
        // Removes any pending clean message before posting a new one, so repeated requests
        // collapse into one pending pass.
        cleanHandler.removeMessages(1);
        cleanHandler.sendEmptyMessage(1);
    }
}
