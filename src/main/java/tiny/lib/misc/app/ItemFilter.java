/*
 * ItemListAdapter's filter calls matches for each item with the constraint text; ANY is the only
 * mode.
 */
package tiny.lib.misc.app;

/**
 * Implemented by renderers whose adapter filters items by text.
 */
public interface ItemFilter<T> {
    enum MatchMode {
        ANY
    }

    boolean matches(T item, String filterText, MatchMode mode);
}
