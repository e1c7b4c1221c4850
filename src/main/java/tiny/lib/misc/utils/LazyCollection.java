/*
 * A list whose size a subclass computes and whose items get supplies; AbstractList supplies
 * iteration and refuses changes.
 */
package tiny.lib.misc.utils;

import java.util.AbstractList;

/**
 * A read-only list whose items are loaded only when asked for; subclasses compute its size.
 */
public abstract class LazyCollection<E> extends AbstractList<E> {
    protected abstract int computeSize();

    @Override
    public int size() {
        // Not cached: every size call computes again, and iteration checks it on each step.
        return computeSize();
    }
}
