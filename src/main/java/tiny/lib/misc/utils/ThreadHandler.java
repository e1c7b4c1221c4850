/*
 * Creates a Handler bound to a fresh HandlerThread, so its callback runs off the main thread, one
 * message at a time.
 */
package tiny.lib.misc.utils;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A Handler whose messages run on a HandlerThread of its own.
 */
public class ThreadHandler extends Handler {
    public ThreadHandler(String threadName, Handler.Callback callback) {
        // The thread must be started before getLooper, which waits until the thread's Looper
        // exists; each instance starts its own thread.
        super(startThread(threadName).getLooper(), callback);
    }

    private static HandlerThread startThread(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return thread;
    }
}
