/*
 * A history entry that also carries a label string.
 */
package fennevio.apps.blacklist.utils;

public class LabeledEntry extends HistoryEntry {
	public String label;
}
