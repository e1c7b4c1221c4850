/*
 * Gives the app one shared handle to the daemon's configuration. Options move to and from the file
 * that DaemonOptions keeps. Commands go through PhoneDaemonManager as intents. Call log rows can
 * be deleted by their type.
 */
package tiny.lib.phone.utils.service;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;

import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.phone.daemon.runner.DaemonOptions;
import tiny.lib.phone.daemon.service.PhoneDaemonManager;

/**
 * The app's side of the daemon's configuration: its options and the commands it takes besides
 * events.
 */
public class DaemonClient {
    public static final String ACTION_COMMAND = "DaemonClient.ACTION_COMMAND";

    private static final DaemonClient instance = new DaemonClient();

    public static DaemonClient getInstance() {
        return instance;
    }

    public boolean isConnected() {
        // Tells only whether the daemon answers, not which version is running.
        return PhoneDaemonManager.isServiceAlive();
    }

    public DaemonOptions getOptions() {
        // Read from the file every time, not from the running daemon.
        return DaemonOptions.load(BackgroundExecutor.getContext());
    }

    /**
     * Saved for the next start of the daemon.
     */
    public void applyOptions(final DaemonOptions options) {
        // The running daemon keeps the options it started with; DaemonService.start reads the file
        // only when it starts.
        options.save(BackgroundExecutor.getContext());
    }

    /**
     * Makes sure the options can be saved.
     */
    public void prepare() {
        // mkdirs on a directory that already exists does nothing.
        BackgroundExecutor.getContext().getFilesDir().mkdirs();
    }

    /**
     * A command to the daemon; 15 registers the client's uid and package.
     */
    public void send(final int cmd, final int uid, final String packageName, final int flags) {
        // cmd, uid and package travel as extras of one intent under ACTION_COMMAND.
        final Intent intent = new Intent(ACTION_COMMAND).putExtra("cmd", cmd).putExtra("uid", uid).putExtra("package", packageName);
        PhoneDaemonManager.getInstance().sendCommand(ACTION_COMMAND, intent, flags);
    }

    /**
     * Deletes the calls of the call log whose type the filter accepts.
     */
    public void clearFrequentCalls(final CallFilter.Filter filter) {
        final ContentResolver resolver = BackgroundExecutor.getContext().getContentResolver();
        // Only _ID and TYPE are queried, so column 0 is the id and column 1 is the type.
        final Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls._ID, CallLog.Calls.TYPE}, null, null, null);
        if (cursor == null)
            return;

        try {
            while (cursor.moveToNext()) {
                // Matching rows are deleted one at a time by id, while the cursor over the query
                // is still open.
                if (filter.accept(cursor.getInt(1)))
                    resolver.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + " = ?", new String[]{Long.toString(cursor.getLong(0))});
            }
        }
        finally {
            // The cursor is closed even when filter or delete throws.
            cursor.close();
        }
    }
}
