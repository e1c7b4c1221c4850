/*
 * Lets a collection push each of its items, in turn, to a Traversal.Visitor.
 */
package tiny.lib.misc.utils.iteration;

import tiny.lib.misc.utils.collections.Traversal;

public interface Visitable<T> {
    /** Calls the visitor with each item. */
    void forEach(Traversal.Visitor<? super T> visitor);
}
