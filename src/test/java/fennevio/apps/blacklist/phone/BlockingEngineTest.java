/*
 * Drives the blocking engine end to end against a StandInPhone and the phone daemon. setUp builds
 * a list "Spam" holding BLOCKED with its own action chain, puts the list in a profile it makes
 * active, starts the daemon and has PhoneManager subscribe. The tests add actions to listChain,
 * ring or send an SMS through StandInPhone, and wait for the phone's answer. The public fields and
 * helpers also serve the other phone tests, which call setUp and tearDown on their own instance of
 * this class.
 */
package fennevio.apps.blacklist.phone;

import android.app.NotificationManager;
import android.content.Context;
import android.provider.ContactsContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.actions.ActionType;
import fennevio.apps.blacklist.cache.ActionChain;
import fennevio.apps.blacklist.cache.Entry;
import fennevio.apps.blacklist.cache.EntryList;
import fennevio.apps.blacklist.cache.ProfileListManager;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.EntryType;
import fennevio.apps.blacklist.db.raw.RawActionChainItem;
import tiny.lib.phone.calls.CallAction;
import tiny.lib.phone.daemon.service.PhoneDaemonManager;
import tiny.lib.phone.device.StandInPhone;
import tiny.lib.phone.device.StandInPhoneBook;
import tiny.lib.sorm.DatabaseProvider;

import static fennevio.apps.blacklist.phone.StartedServices.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlockingEngineTest {
    /**
     * The only number on the list; the other phone tests use it as the listed sender.
     */
    public static final String BLOCKED = "+4915112345678";

    /**
     * Shared with the other tests for waiting on work that is done off the test thread.
     */
    public final StartedServices services = new StartedServices();
    /**
     * The chain the list points to; actions added to it run for a call or SMS from BLOCKED.
     */
    public ActionChain listChain;
    public StandInPhoneBook phone;

    @Before
    public void setUp() throws Exception {
        // The phone book is kept so that tests can count the call and SMS rows left in the phone.
        phone = StartedServices.standInPhone();
        BlacklistDb.resetInstance();
        StartedServices.freshActions();
        final BlacklistDb db = BlacklistDb.getInstance();
        listChain = db.actionChains.create();
        final EntryList list = db.entryLists.create();
        list.list.name = "Spam";
        // The chain id has to be set before the save that stores it.
        list.list.actionChainId = listChain.chain._id;
        list.list.save();
        final Entry entry = list.createEntry(DatabaseProvider.getDatabase());
        entry.entry.number = BLOCKED;
        entry.entry.save();
        final ProfileListManager profile = db.profiles.create();
        profile.profile.name = "Default";
        profile.profile.save();
        // createEntry's item is changed here and saved on the next line. The tests rely on
        // listChain's actions running for BLOCKED.
        profile.createEntry(DatabaseProvider.getDatabase(), list).item.useActionsFrom = 2;
        profile.getItems().get(0).item.save();
        AppSettings.setActiveProfileId(profile.profile._id, false);

        // The daemon starts asynchronously, so setUp waits until it reports itself alive before
        // subscribing.
        PhoneDaemonManager.getInstance().ensureRunning();
        services.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PhoneDaemonManager.isServiceAlive();
            }
        });
        // what the app does when it starts: PhoneManager subscribes with the daemon
        PhoneManager.sendAction("config_changed");
        // This runs right after the action, so the subscription is in place before any test rings.
        services.run();
    }

    @After
    public void tearDown() {
        // Killing the daemon keeps it from carrying over into the next test.
        PhoneDaemonManager.getInstance().killService();
    }

    /**
     * Returns the item that addItem stored, so callers set options on that returned item and save
     * it.
     */
    public RawActionChainItem addAction(final ActionChain chain, final ActionType type) {
        final RawActionChainItem item = new RawActionChainItem();
        item.actionType = type;
        return chain.addItem(DatabaseProvider.getDatabase(), item);
    }

    /**
     * Rings the number and waits for any answer to that call's key, Allow included, then returns
     * it.
     */
    public CallAction answerTo(final String number) throws Exception {
        final String key = StandInPhone.ring(number);
        services.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StandInPhone.callAnswer(key) != null;
            }
        });
        return StandInPhone.callAnswer(key);
    }

    /**
     * Sends an SMS from BLOCKED. smsDelivered stays null until the engine decides; then true means
     * the message reached the phone and false means it was swallowed.
     */
    public boolean delivered(final String text) throws Exception {
        final int id = StandInPhone.receiveSms(BLOCKED, text);
        services.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StandInPhone.smsDelivered(id) != null;
            }
        });
        return StandInPhone.smsDelivered(id);
    }

    @Test
    public void callFromBlockedListIsRejectedAndLogged() throws Exception {
        addAction(listChain, ActionType.Block);
        // The starting count is taken so the wait looks for exactly one new logged call.
        final int logged = BlacklistDb.getInstance().getUnreadCallCount();

        assertEquals(CallAction.Hangup, answerTo(BLOCKED));
        services.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BlacklistDb.getInstance().getUnreadCallCount() == logged + 1;
            }
        });

        // the group "Family" in the list, as the picker's groups page hands it in: only its members ring off
        final Entry group = BlacklistDb.getInstance().entryLists.getAll().get(0).createEntry(DatabaseProvider.getDatabase());
        group.entry.type = EntryType.Group;
        group.entry.number = "Family";
        group.entry.save();
        // The new entry only takes effect once the config is sent and run again, the same way as
        // setUp's subscription.
        PhoneManager.sendAction("config_changed");
        services.run();
        // insert returns the new group's id, which goes into the contact's membership row.
        contact("ann", "+4930111", insert(ContactsContract.Groups.CONTENT_URI, "title", "Family"));
        contact("ben", "+4930222", insert(ContactsContract.Groups.CONTENT_URI, "title", "Work"));
        contact("cid", "+4930333", null);
        assertEquals(CallAction.Hangup, answerTo("+4930111"));
        assertEquals(CallAction.Allow, answerTo("+4930222"));
        assertEquals(CallAction.Allow, answerTo("+4930333"));
    }

    /** A contact with one phone number, a member of the group with this id (none for null). */
    private static void contact(String key, String number, String groupId) {
        // The PhoneLookup row makes the number resolve to the contact's key; the Data rows, under
        // the same key, give the phone number and the group membership if there is one.
        insert(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, "lookup", key, "number", number);
        insert(ContactsContract.Data.CONTENT_URI, "lookup", key, "mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", number);
        if (groupId != null)
            insert(ContactsContract.Data.CONTENT_URI, "lookup", key, "mimetype", ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, "data1", groupId);
    }

    @Test
    public void callFromAnotherNumberIsAllowedAndOfferedForBlocking() throws Exception {
        addAction(listChain, ActionType.Block);
        // a contact of another number: the caller is still no contact
        contact("alice", "+4930111", null);

        // "+4930111222" only starts with the contact's "+4930111", and it is not taken for that
        // contact: the call is allowed and a notification offers the number for blocking.
        assertEquals(CallAction.Allow, answerTo("+4930111222"));
        final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        services.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(notifications).getAllNotifications().isEmpty();
            }
        });
    }

    /** Quick add saves a number typed with '#' as a pattern, where '#' stands for one digit. */
    @Test
    public void hashInAPatternStandsForOneDigit() throws Exception {
        addAction(listChain, ActionType.Block);
        final Entry pattern = BlacklistDb.getInstance().entryLists.getAll().get(0).createEntry(DatabaseProvider.getDatabase());
        // "0800#" covers exactly five digits: "08001" is hung up, while "080012", one digit
        // longer, is allowed, so the pattern must cover the whole number.
        pattern.entry.type = EntryType.Wildcard;
        pattern.entry.number = "0800#";
        pattern.entry.save();

        assertEquals(CallAction.Hangup, answerTo("08001"));
        assertEquals(CallAction.Allow, answerTo("080012"));
    }

    @Test
    public void smsIsSwallowedOnlyWhenItsTextMatchesTheContentFilter() throws Exception {
        final RawActionChainItem block = addAction(listChain, ActionType.Block);
        // With 1 in slot 9, the text in slot 10 is a comma list of words, as in
        // ActionBlockSmsFilterTest, and the Block in slot 11 applies when one of them is found.
        block.setInt(9, 1);
        block.setString(10, "lottery, prize");
        block.setInt(11, SmsBlockMode.Block.value);
        block.save();

        // Case is ignored, so "LOTTERY" matches "lottery".
        assertFalse(delivered("You won the LOTTERY"));
        assertTrue(delivered("See you at eight"));
    }

    @Test
    public void chainLinkRunsTheLinkedChainsActions() throws Exception {
        final ActionChain linked = BlacklistDb.getInstance().actionChains.create();
        final RawActionChainItem block = addAction(linked, ActionType.Block);
        block.setInt(1, CallBlockMode.Ignore.value);
        block.save();
        // The Chain action gives the linked chain's id in slot 1, so the Ignore of the linked
        // Block decides the answer.
        final RawActionChainItem link = addAction(listChain, ActionType.Chain);
        link.setInt(1, linked.chain._id);
        link.save();

        assertEquals(CallAction.Ignore, answerTo(BLOCKED));
    }
}
