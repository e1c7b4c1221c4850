/*
 * An ArrayList that also serves as an ObjectList.
 */
package tiny.lib.misc.utils.collections;

import java.util.ArrayList;

public class ArrayObjectList<T> extends ArrayList<T> implements ObjectList<T> {
}
