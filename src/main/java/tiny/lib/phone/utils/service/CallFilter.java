/*
 * Holds the predicate over call log type codes that DaemonClient.clearFrequentCalls uses to choose
 * which rows to delete.
 */
package tiny.lib.phone.utils.service;

/**
 * Chooses calls by their call log type (CallLog.Calls.TYPE).
 */
public class CallFilter {
    public interface Filter {
        public boolean accept(int callType);
    }
}
