/*
 * Holds the rows of a query as an ArrayList that also hands each row, in list order, to a
 * Traversal.Visitor.
 */
package tiny.lib.misc.utils.query;

import java.util.ArrayList;

import tiny.lib.misc.utils.collections.Traversal;
import tiny.lib.misc.utils.iteration.Visitable;

/**
 * The rows of a query.
 */
public class ResultList<T> extends ArrayList<T> implements Visitable<T> {
    @Override
    public void forEach(Traversal.Visitor<? super T> visitor) {
        // Uses the list's own fail-fast iterator, so adding or removing rows from inside visit can
        // throw ConcurrentModificationException.
        for (T item : this)
            visitor.visit(item);
    }
}
