/*
 * OrderedCache sorts ascending by getPrio and renumbers through setPrio.
 */
package tiny.lib.sorm;

/**
 * An item kept in priority order; lower values come first.
 */
public interface Prioritized {
	long getPrio();

	/**
	 * @return the previous priority
	 */
	long setPrio(long newPos);
}
