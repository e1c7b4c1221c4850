/*
 * Posts and cancels Android notifications through one shared NotificationManager. It calls the
 * manager directly on the main thread and otherwise hands the call to BackgroundExecutor.post. Ids
 * fall into separate ranges so fixed, per-settings reason and custom notifications do not collide.
 * cancelAllReasons moves the other way, off the main thread, because it reads every notification
 * settings row from the database before cancelling the ids derived from them.
 */
package fennevio.apps.blacklist.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import fennevio.apps.blacklist.actions.ReasonType;
import fennevio.apps.blacklist.cache.NotifyNumber;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.RawNotificationSettings;

import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.utils.ThreadUtils;
import tiny.lib.misc.utils.ReadOnlyList;

public class NotificationHelper {
    /**
     * Built at class load from the BackgroundExecutor context, so that context must exist before
     * getInstance is first called.
     */
    private static final NotificationHelper instance = new NotificationHelper(BackgroundExecutor.getContext());
    private int reasonTypeCount = ReasonType.values().length;
    private NotificationManager manager;

    private void cancelNow(final int id) {
        if (BackgroundExecutor.isMainThread()) {
            manager.cancel(id);
        } else {
            BackgroundExecutor.post(new Runnable() {
                @Override
                public void run() {
                    manager.cancel(id);
                }
            });
        }
    }

    private void cancelIds(final int[] ids) {
        if (BackgroundExecutor.isMainThread()) {
            for (int id : ids)
                manager.cancel(id);
        } else {
            BackgroundExecutor.post(new Runnable() {
                @Override
                public void run() {
                    // The posted task re-enters cancelIds, which checks the thread again when it
                    // runs.
                    cancelIds(ids);
                }
            });
        }
    }

    private void notifyNow(final int id, final Notification notification) {
        if (BackgroundExecutor.isMainThread()) {
            manager.notify(id, notification);
        } else {
            BackgroundExecutor.post(new Runnable() {
                @Override
                public void run() {
                    manager.notify(id, notification);
                }
            });
        }
    }

    private NotificationHelper(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationHelper getInstance() {
        return instance;
    }

    /*
    1 .. 255 - notifyWithId
    256 + settingsId * type count + type code - reasons
    36865 + id - custom
     */

    private int idFor(int groupId, ReasonType type) {
        // With two reason types, settings 3 and Sms (code 1) give 256 + 3*2 + 1 = 263; each
        // settings id owns reasonTypeCount consecutive ids.
        return 256 + groupId * reasonTypeCount + type.getCode();
    }

    public void notifyWithId(int id, Notification notification) {
        // Accepts only 1..255, keeping these ids below the reason range that starts at 256.
        if ((id < 1 || id > 255))
            throw new RuntimeException("wrong notifyId");

        notifyNow(id, notification);
    }

    public void notifyCustom(int id, Notification notification) {
        notifyNow(36865 + id, notification);
    }

    public void cancel(int id) {
        cancelNow(id);
    }

    public void notifyReason(int settingsId, ReasonType type, Notification notification) {
        notifyNow(idFor(settingsId, type), notification);
    }

    public void cancelAllReasons() {
        if (BackgroundExecutor.isMainThread()) {
            // database access is kept off the main thread
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    cancelAllReasons();
                }
            });
        } else {
            ReadOnlyList<RawNotificationSettings> list = BlacklistDb.getInstance().notificationSettings.getAll();
            final int size = list.size();
            // Holds one block per settings row plus a leading block for group 0; with 2 types and
            // 3 rows the array holds 2*3 + 2 = 8 ids.
            final int[] ids = new int[reasonTypeCount * size + reasonTypeCount];

            for (ReasonType type : ReasonType.values()) {
                ids[type.getCode()] = idFor(0, type);
            }

            for (int i = 0; i < size; i++) {
                RawNotificationSettings s = list.get(i);

                for (ReasonType type : ReasonType.values()) {
                    // Row i fills block i + 1, leaving block 0 for the group-0 ids set above.
                    ids[(i + 1) * reasonTypeCount + type.getCode()] = idFor(s._id, type);
                }
            }

            cancelIds(ids);
        }
    }

    public void cancelFor(NotifyNumber notifyNumber) {
        // Uses the same offset as notifyCustom, so this cancels what notifyCustom posted under
        // that number's _id.
        cancelNow(36865 + notifyNumber.notifyNumber._id);
    }
}
