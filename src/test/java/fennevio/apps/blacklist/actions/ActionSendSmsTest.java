/*
 * Checks how Reason.format fills the template macros with the sender and text of an SMS.
 */
package fennevio.apps.blacklist.actions;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fennevio.apps.blacklist.phone.CallBlockListener;
import fennevio.apps.blacklist.phone.CallBlockMode;
import tiny.lib.phone.sms.SmsEvent;

@RunWith(RobolectricTestRunner.class)
public class ActionSendSmsTest {
    /** The macros that the template editor inserts, as a sent SMS fills them. */
    @Test
    public void templateMacrosAreFilledFromTheMessage() {
        Reason reason = new Reason(new CallBlockListener() {
            @Override
            public void onSmsBlockChanged(Reason reason, boolean blocked) {
            }

            @Override
            public void onCallBlockChanged(Reason reason, CallBlockMode mode) {
            }
        }, "+4930111222", null, SmsEvent.create("+4930111222", "ring me"), true, null, false);

        // No name is found for the sender here, so $name.or.number gives the number itself and the
        // number appears twice; $body gives the message text unchanged.
        assertEquals("+4930111222 (+4930111222) wrote: ring me", reason.format("$name.or.number ($number) wrote: $body"));
    }
}
