/*
 * Gives a read-only list whose updates can be paused and resumed.
 */
package tiny.lib.misc.utils;

/**
 * A read-only list that follows changes of its source; the updates can be paused.
 */
public interface LazyList<E> extends ItemList<E> {
    void suspendUpdates();

    void resumeUpdates();
}
