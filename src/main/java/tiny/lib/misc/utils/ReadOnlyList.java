package tiny.lib.misc.utils;

import java.util.List;

/**
 * A list that refuses changes: its mutators throw UnsupportedOperationException.
 */
public interface ReadOnlyList<E> extends List<E> {
}
