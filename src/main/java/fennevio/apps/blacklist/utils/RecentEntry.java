/*
 * A history entry type that adds no fields of its own.
 */
package fennevio.apps.blacklist.utils;

public class RecentEntry extends HistoryEntry {
}
