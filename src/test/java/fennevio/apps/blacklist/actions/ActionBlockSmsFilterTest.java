/*
 * Checks the comma-separated content filter that ActionBlock applies to an SMS. The helper builds
 * a chain item with the filter and two block modes, runs ActionBlock once on a message from a
 * fixed number, and reads whether the Reason ended up blocked. The listener ignores every change
 * it is told about and is shared by all runs.
 */
package fennevio.apps.blacklist.actions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fennevio.apps.blacklist.db.raw.RawActionChainItem;
import fennevio.apps.blacklist.phone.CallBlockListener;
import fennevio.apps.blacklist.phone.CallBlockMode;
import fennevio.apps.blacklist.phone.SmsBlockMode;
import tiny.lib.phone.sms.SmsEvent;

@RunWith(RobolectricTestRunner.class)
public class ActionBlockSmsFilterTest {
    /**
     * Both callbacks are left empty, so runs report block changes to it without side effects.
     */
    private static final CallBlockListener listener = new CallBlockListener() {
        @Override
        public void onSmsBlockChanged(Reason reason, boolean blocked) {
        }

        @Override
        public void onCallBlockChanged(Reason reason, CallBlockMode mode) {
        }
    };

    /**
     * With Allow in slot 2 and Block in slot 11, the result shows whether the filter in slot 10
     * matched: "win, prize" against "see you at noon" stays unblocked.
     */
    private static boolean blocks(String filter, String body) {
        RawActionChainItem opts = new RawActionChainItem();
        opts.setInt(2, SmsBlockMode.Allow.value);
        opts.setInt(9, 1);
        opts.setString(10, filter);
        opts.setInt(11, SmsBlockMode.Block.value);
        Reason reason = new Reason(listener, "5550100", null, SmsEvent.create("5550100", body), true, null, false);
        new ActionBlock().runChain(reason, opts, null, null);
        return reason.getBlocked();
    }

    @Test
    public void filterListIsSplitAtEachCommaAndEachEntryTrimmed() {
        // "win, prize" gives "win" and " prize"; each is trimmed and found case-insensitively
        assertTrue(blocks("win, prize", "Your PRIZE is waiting"));
        // "win" is a substring of "winter", so entries are searched for anywhere in the text, not
        // as whole words.
        assertTrue(blocks("win, prize", "winter sale"));
        assertFalse(blocks("win, prize", "see you at noon"));
        // an empty entry stays and matches only an empty body
        assertTrue(blocks("win,,prize", ""));
    }
}
