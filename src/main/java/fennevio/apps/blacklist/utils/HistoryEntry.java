package fennevio.apps.blacklist.utils;

/**
 * Number entry with a timestamp and a duration.
 */
public class HistoryEntry extends NumberEntry {
	/**
	 * The contact name cached with the log row.
	 */
	public String name;
	public long timestamp;
	public int duration;
}
