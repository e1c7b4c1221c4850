/*
 * Callback for blocking changes, SMS as an on/off flag and calls as a CallBlockMode, each with its
 * Reason.
 */
package fennevio.apps.blacklist.phone;

import fennevio.apps.blacklist.actions.Reason;

public interface CallBlockListener {
    public void onSmsBlockChanged(Reason reason, boolean blocked);
    
    public void onCallBlockChanged(Reason reason, CallBlockMode mode);
}
