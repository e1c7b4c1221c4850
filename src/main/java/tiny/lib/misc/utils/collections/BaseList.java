/*
 * A list base class that gives every AbstractList subclass an index-order visitAll.
 */
package tiny.lib.misc.utils.collections;

import java.util.AbstractList;

public abstract class BaseList<E> extends AbstractList<E> implements IndexedList<E> {
    @Override
    public void visitAll(Traversal.Visitor<? super E> visitor) {
        // Size is read once, so items added during the visit are not visited.
        int size = size();
        for (int i = 0; i < size; i++)
            visitor.visit(get(i));
    }
}
