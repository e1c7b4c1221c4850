/*
 * An ArrayList that also serves as an ItemCollection.
 */
package tiny.lib.misc.utils.collections;

import java.util.ArrayList;

public class SimpleItemCollection<E> extends ArrayList<E> implements ItemCollection<E> {
}
