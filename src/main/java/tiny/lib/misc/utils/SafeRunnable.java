package tiny.lib.misc.utils;

/**
 * A task handed to ThreadUtils; subclasses write run().
 */
public abstract class SafeRunnable implements Runnable {
}
