/*
 * Holds the callback type that traversals call once for each item.
 */
package tiny.lib.misc.utils.collections;

public final class Traversal {
    private Traversal() {
    }

    /** Called with each item of a traversal. */
    public interface Visitor<T> {
        void visit(T item);
    }
}
