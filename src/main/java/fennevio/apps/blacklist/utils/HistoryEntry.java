package fennevio.apps.blacklist.utils;

/**
 * Number entry with a timestamp and a log type.
 */
public class HistoryEntry extends NumberEntry {
	/**
	 * The contact name cached with the log row.
	 */
	public String name;
	public long timestamp;
	public int logType;
}
