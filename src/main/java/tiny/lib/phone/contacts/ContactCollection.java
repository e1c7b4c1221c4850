/*
 * Collection of number-matchable entries, exposed both as a list and iterable.
 */
package tiny.lib.phone.contacts;

import java.util.List;

public interface ContactCollection extends Iterable<NumberMatchable> {
    public List<NumberMatchable> getEntries();
}
