/*
 * Sends the daemon's log lines to the Android log, under the caller's tag or a fixed daemon tag.
 */
package tiny.lib.phone.daemon.runner;

import android.util.Log;

/**
 * Log of the daemon process, which has no app context; messages are formatted only when arguments
 * are given.
 */
public class DaemonLog {
    private static final String TAG = "PhoneDaemon";

    /**
     * th is passed to Log.e so that its stack trace is logged.
     */
    public static void error(final String tag, final String msg, final Throwable th, final Object... args) {
        Log.e(tag, format(msg, args), th);
    }

    public static void verbose(final String tag, final String fmt, final Object... args) {
        Log.v(tag, format(fmt, args));
    }

    public static void notice(final String fmt, final Object... args) {
        Log.i(TAG, format(fmt, args));
    }

    public static void warn(final String tag, final String msg) {
        Log.w(tag, msg);
    }

    private static String format(final String fmt, final Object... args) {
        // With no arguments the text is logged as is, so a literal % in a plain message cannot
        // make String.format throw.
        return args.length == 0 ? fmt : String.format(fmt, args);
    }
}
