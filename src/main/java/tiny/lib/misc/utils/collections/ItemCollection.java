/*
 * A Collection type named for item collections.
 */
package tiny.lib.misc.utils.collections;

import java.util.Collection;

public interface ItemCollection<E> extends Collection<E> {
}
