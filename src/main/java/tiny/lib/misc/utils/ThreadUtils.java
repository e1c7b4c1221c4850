/*
 * Runs tasks on one cached pool shared by the whole app, and hands out handlers backed by their
 * own threads.
 */
package tiny.lib.misc.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import android.os.Handler;

/**
 * A shared pool for work kept off the main thread, and Handlers on threads of their own.
 */
public final class ThreadUtils {
    /**
     * A cached pool creates threads as tasks need them and reuses idle ones, with no upper bound.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    private ThreadUtils() {
    }

    public static void runInBackground(Runnable task) {
        pool.execute(task);
    }

    public static <T> Future<T> submit(Callable<T> task) {
        // The Future's get gives the result or wraps the task's exception in an
        // ExecutionException.
        return pool.submit(task);
    }

    public static ThreadHandler createHandler(String threadName, Handler.Callback callback) {
        return new ThreadHandler(threadName, callback);
    }
}
