/*
 * A list that can also hand each of its items to a visitor.
 */
package tiny.lib.misc.utils.collections;

import java.util.List;

public interface IndexedList<E> extends List<E> {
    /** Calls the visitor with each item in index order. */
    void visitAll(Traversal.Visitor<? super E> visitor);
}
