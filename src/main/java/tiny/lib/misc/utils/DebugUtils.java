/*
 * Writes debug traces to AppLog: either a message alone or the caller's stack.
 */
package tiny.lib.misc.utils;

import tiny.lib.log.AppLog;

/**
 * Debug tracing through AppLog.
 */
public final class DebugUtils {
    private DebugUtils() {
    }

    /** Logs the caller's stack trace. */
    public static void trace() {
        // The Throwable is never thrown; it only records the stack at this point for the log.
        AppLog.debug("trace", new Throwable("stack trace"));
    }

    public static void trace(String msg) {
        AppLog.debug(msg);
    }
}
