/*
 * A List type named for object lists.
 */
package tiny.lib.misc.utils.collections;

import java.util.List;

public interface ObjectList<T> extends List<T> {
}
