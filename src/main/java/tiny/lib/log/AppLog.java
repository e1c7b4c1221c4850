/*
 * Routes every public logging form into the private log method, which formats the message, appends
 * any stack trace, prints it to logcat and keeps a copy in a bounded in-memory history. The tagged
 * forms first pass through tagged, which decides whether their first string is really a tag or a
 * format. The history is shared static state guarded by its own monitor, so threads may log at the
 * same time as sendAction copies it out. The forms without a tag read defaultTag at call time, so
 * changing it affects later lines only.
 */
package tiny.lib.log;

import java.util.ArrayDeque;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Logging over android.util.Log. Needs no Context, so the root daemon process uses it too. The
 * latest lines are kept in memory for sendAction("SEND_DEBUG_LOG").
 */
public final class AppLog {
    /** Tag of the forms without a tag. */
    public static String defaultTag = "AppLog";

    /**
     * Upper bound of the history; once it is reached, each new line pushes out the oldest one.
     */
    private static final int KEPT_LINES = 500;
    /**
     * ArrayDeque is not thread-safe, so every access synchronizes on this instance.
     */
    private static final ArrayDeque<String> lines = new ArrayDeque<String>();
    /**
     * Indexed by the android.util.Log priority to get the level letter: VERBOSE is 2 and gives
     * 'V', ERROR is 6 and gives 'E'; the first two characters only fill indexes 0 and 1.
     */
    private static final String LEVELS = "??VDIWE";

    private AppLog() {
    }

    /**
     * 50 and above trace in detail; "setprop log.tag.&lt;defaultTag&gt; VERBOSE" turns it on.
     */
    public static int getLevel() {
        // Returns 40 whenever verbose logging is not enabled for defaultTag.
        return Log.isLoggable(defaultTag, Log.VERBOSE) ? 50 : 40;
    }

    public static void verbose(String fmt, Object... args) {
        log(Log.VERBOSE, defaultTag, fmt, null, args);
    }

    public static void verbose(String msg, Throwable th) {
        log(Log.VERBOSE, defaultTag, msg, th);
    }

    public static void debug(String fmt, Object... args) {
        log(Log.DEBUG, defaultTag, fmt, null, args);
    }

    public static void debug(String tag, String fmt, Object... args) {
        tagged(Log.DEBUG, tag, fmt, args);
    }

    public static void debug(String msg, Throwable th) {
        log(Log.DEBUG, defaultTag, msg, th);
    }

    public static void debug(String tag, String msg, Throwable th, Object... args) {
        log(Log.DEBUG, tag, msg, th, args);
    }

    public static void info(String fmt, Object... args) {
        log(Log.INFO, defaultTag, fmt, null, args);
    }

    public static void info(String tag, String fmt, Object... args) {
        tagged(Log.INFO, tag, fmt, args);
    }

    public static void info(String tag, String msg, Throwable th, Object... args) {
        log(Log.INFO, tag, msg, th, args);
    }

    public static void warn(String fmt, Object... args) {
        log(Log.WARN, defaultTag, fmt, null, args);
    }

    public static void warn(String tag, String fmt, Object... args) {
        tagged(Log.WARN, tag, fmt, args);
    }

    public static void warn(String msg, Throwable th) {
        log(Log.WARN, defaultTag, msg, th);
    }

    public static void error(String fmt, Object... args) {
        log(Log.ERROR, defaultTag, fmt, null, args);
    }

    public static void error(String tag, String fmt, Object... args) {
        tagged(Log.ERROR, tag, fmt, args);
    }

    public static void error(String msg, Throwable th) {
        log(Log.ERROR, defaultTag, msg, th);
    }

    public static void error(String tag, String msg, Throwable th, Object... args) {
        log(Log.ERROR, tag, msg, th, args);
    }

    /**
     * Logs an error when cond is false; the caller goes on either way.
     */
    public static void assertTrue(boolean cond, String fmt, Object... args) {
        if (!cond)
            log(Log.ERROR, defaultTag, fmt, null, args);
    }

    /**
     * "SEND_DEBUG_LOG" offers the kept log lines to an app that sends text (ACTION_SEND).
     */
    public static void sendAction(Context context, String action, Object... args) {
        if ("SEND_DEBUG_LOG".equals(action)) {
            StringBuilder text = new StringBuilder();
            synchronized (lines) {
                // The lines are copied under the lock and the intent is built outside it, so
                // logging threads wait only for the copy.
                for (String line : lines)
                    text.append(line).append('\n');
            }
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, context.getPackageName() + " debug log");
            send.putExtra(Intent.EXTRA_TEXT, text.toString());
            Intent chooser = Intent.createChooser(send, null);
            // Needed because the context may be a non-activity context such as the application
            // context, and startActivity from one of those requires a new task.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        }
    }

    /**
     * A call such as debug("found: %s", name) with a String argument takes the tagged form; a
     * "tag" holding a format and no further arguments is read as that format and its argument.
     */
    private static void tagged(int priority, String tag, String fmt, Object[] args) {
        // For debug("found: %s", "x"), the tag "found: %s" holds '%' and args is empty, so the
        // line goes under defaultTag with "x" as the single format argument.
        if (args.length == 0 && tag.indexOf('%') >= 0)
            log(priority, defaultTag, tag, null, fmt);
        else
            log(priority, tag, fmt, null, args);
    }

    private static void log(int priority, String tag, String fmt, Throwable th, Object... args) {
        // Formatting happens only when there are arguments, so a message with a literal '%' and no
        // arguments is logged as is; with arguments, fmt must be a valid format for them or
        // String.format throws.
        String msg = args.length > 0 ? String.format(fmt, args) : fmt;
        if (th != null)
            msg = msg + '\n' + Log.getStackTraceString(th);
        Log.println(priority, tag, msg);
        synchronized (lines) {
            if (lines.size() == KEPT_LINES)
                lines.removeFirst();
            // A kept line reads like "D/AppLog: text"; a stack trace stays inside the same entry
            // as extra lines.
            lines.addLast(LEVELS.charAt(priority) + "/" + tag + ": " + msg);
        }
    }
}
