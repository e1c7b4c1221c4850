/*
 * Tests the number test screen, which runs a number through every profile without blocking
 * anything. setUp makes two lists, Spam, whose entry for SPAMMER hangs up calls and blocks SMS,
 * and Everyone, which allows both, links both to Home and makes Home active; Work has no lists.
 * test() opens the screen from the lists screen, types the number with spaces, runs it on the call
 * page (0) or the SMS page (1) and expects two result rows: first Home's builder, then a builder
 * that did not handle the number. It also checks that the run added no unread log row and started
 * no service.
 */
package fennevio.apps.blacklist.ui;

import static fennevio.apps.blacklist.ui.ScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.actions.ActionType;
import fennevio.apps.blacklist.cache.ActionChain;
import fennevio.apps.blacklist.cache.Entry;
import fennevio.apps.blacklist.cache.EntryList;
import fennevio.apps.blacklist.cache.ProfileListManager;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.EntryType;
import fennevio.apps.blacklist.db.raw.RawActionChainItem;
import fennevio.apps.blacklist.phone.CallBlockMode;
import fennevio.apps.blacklist.phone.SmsBlockMode;
import fennevio.apps.blacklist.utils.chains.ActionChainBuilder;
import tiny.lib.sorm.DatabaseProvider;

/** The number test: a number tried against every profile, nothing blocked. */
@RunWith(RobolectricTestRunner.class)
public class NumberTestScreenTest {
    private static final String SPAMMER = "+4915112345678";

    private BlacklistDb db;
    private ProfileListManager home;
    private EntryList spam;
    private EntryList everyone;

    /** A list with one entry whose own chain blocks or allows calls and SMS. */
    private EntryList list(String name, EntryType type, String number, CallBlockMode call, SmsBlockMode sms) {
        EntryList list = db.entryLists.create();
        list.list.name = name;
        ActionChain chain = db.actionChains.create();
        list.list.actionChainId = chain.chain._id;
        list.list.save();
        RawActionChainItem block = new RawActionChainItem();
        block.actionType = ActionType.Block;
        chain.addItem(DatabaseProvider.getDatabase(), block);
        block.setInt(1, call.value);
        block.setInt(2, sms.value);
        block.save();
        Entry entry = list.create();
        entry.entry.type = type;
        entry.entry.number = number;
        entry.entry.save();
        return list;
    }

    @Before
    public void setUp() {
        db = emptyDatabase();
        spam = list("Spam", EntryType.Number, SPAMMER, CallBlockMode.Hangup, SmsBlockMode.Block);
        // An Everyone entry, with the text "Everyone" in its number field.
        everyone = list("Everyone", EntryType.Everyone, "Everyone", CallBlockMode.Allow, SmsBlockMode.Allow);
        ProfileListManager work = db.profiles.create();
        work.profile.name = "Work";
        work.profile.save();
        home = db.profiles.create();
        home.profile.name = "Home";
        home.profile.save();
        home.createEntry(DatabaseProvider.getDatabase(), spam);
        home.createEntry(DatabaseProvider.getDatabase(), everyone);
        AppSettings.init(RuntimeEnvironment.getApplication());
        AppSettings.setActiveProfileId(home.profile._id, false);
    }

    /** Opens the number test from the lists screen's action bar and tests on one of its pages. */
    private ActionChainBuilder test(int page, String body) throws Exception {
        ListsActivity lists = (ListsActivity) fromMain(R.id.btn_lists);
        clickAction(lists, R.id.menu_test_number);
        NumberTestActivity screen = next(lists);
        screen.viewPager.setCurrentItem(page);
        idle();
        ListFragment fragment = (ListFragment) screen.pagerAdapter.findFragment(page);
        fragment.getView().findViewById(R.id.btn_select_source).performClick();
        assertEquals(ContactsPickerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        ((EditText) fragment.getView().findViewById(R.id.ed_contact)).setText("+49 151 12345678");
        if (body != null)
            ((EditText) fragment.getView().findViewById(R.id.ed_sms_body)).setText(body);
        fragment.getView().findViewById(R.id.btn_test).performClick();
        ListView results = awaitRows(fragment.getListView(), 2);
        // Row 0 is the active profile's result, and its source is the very same Home object.
        ActionChainBuilder active = (ActionChainBuilder) results.getAdapter().getItem(0);
        assertSame(home, active.source);
        assertFalse(((ActionChainBuilder) results.getAdapter().getItem(1)).reason.getHandled());
        // a dry run: no log row and no service told of it
        assertEquals(0, db.getUnreadCount());
        assertEquals(null, shadowOf(screen).getNextStartedService());
        return active;
    }

    @Test
    public void callTestShowsTheMatchingListEntryAndActions() throws Exception {
        // On the call page, the first entry comes from the Spam list through the SPAMMER rule, its
        // first action is Block, and the reason reports the call as both handled and blocked.
        ActionChainBuilder active = test(0, null);
        assertSame(spam, active.entries.get(0).group.list);
        assertEquals(SPAMMER, active.entries.get(0).rule.entry.number);
        assertEquals(ActionType.Block, active.entries.get(0).items.get(0).actionType);
        assertTrue(active.reason.getHandled() && active.reason.getBlocked());
    }

    @Test
    public void smsTestRunsTheListFirstInTheProfilesOrder() throws Exception {
        // Moving Everyone to the top of Home makes it run first; it allows the SMS, so the result
        // has exactly 1 entry, handled but not blocked, and Spam is never reached.
        home.moveItem(home.getItems().get(1), 0);
        ActionChainBuilder active = test(1, "hello");
        assertEquals(1, active.entries.size());
        assertSame(everyone, active.entries.get(0).group.list);
        assertTrue(active.reason.getHandled());
        assertFalse(active.reason.getBlocked());
    }
}
