/*
 * Marker type for call and SMS log entries, adding nothing beyond number matching.
 */
package tiny.lib.phone.log;

import tiny.lib.phone.contacts.NumberMatchable;

public interface LogEntry extends NumberMatchable {
}
