package fennevio.apps.blacklist.utils;

/**
 * Number entry with a timestamp and a duration.
 */
public class HistoryEntry extends NumberEntry {
	public long timestamp;
	public int duration;
}
