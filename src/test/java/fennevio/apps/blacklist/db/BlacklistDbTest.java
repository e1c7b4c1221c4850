/*
 * Checks that BlacklistDb's cached tables agree with what is stored. Each test writes through the
 * cache and then calls resetInstance, so the next getInstance has to read from the database again.
 * The tests cover saving, loading, changing and deleting an SMS template, the priority order of a
 * chain's items and a profile's lists after a move, and the observers and unread counts of log
 * items. setUp initialises BackgroundExecutor before it resets the instance, so every test starts
 * from a fresh cache.
 */
package fennevio.apps.blacklist.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fennevio.apps.blacklist.actions.ActionType;
import fennevio.apps.blacklist.cache.ActionChain;
import fennevio.apps.blacklist.cache.EntryList;
import fennevio.apps.blacklist.cache.ProfileListEntry;
import fennevio.apps.blacklist.cache.ProfileListManager;
import fennevio.apps.blacklist.db.raw.RawActionChainItem;
import fennevio.apps.blacklist.db.raw.RawItemType;
import fennevio.apps.blacklist.db.raw.RawLogItem;
import fennevio.apps.blacklist.db.raw.RawSmsTemplate;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.utils.EntityObservable;
import tiny.lib.misc.utils.LazyList;
import tiny.lib.sorm.DatabaseProvider;

@RunWith(RobolectricTestRunner.class)
public class BlacklistDbTest {

    @Before
    public void setUp() {
        BackgroundExecutor.init(RuntimeEnvironment.getApplication());
        BlacklistDb.resetInstance();
    }

    @Test
    public void templateIsSavedLoadedChangedAndDeletedThroughTheCache() {
        RawSmsTemplate created = BlacklistDb.getInstance().smsTemplates.create();
        created.text = "busy";
        created.save();
        // Only the id is kept, because the object itself is thrown away with the cache at the next
        // reset.
        final int id = created._id;

        // With the cache gone, the reads below can only come from the stored row.
        BlacklistDb.resetInstance();
        LazyList<RawSmsTemplate> all = BlacklistDb.getInstance().smsTemplates.getAll();
        RawSmsTemplate loaded = BlacklistDb.getInstance().smsTemplates.get(id);
        assertEquals("busy", loaded.text);
        // The list from getAll, taken before get, already holds the loaded template.
        assertTrue(all.contains(loaded));

        loaded.text = "later";
        loaded.save();
        BlacklistDb.resetInstance();
        loaded = BlacklistDb.getInstance().smsTemplates.get(id);
        assertEquals("later", loaded.text);

        all = BlacklistDb.getInstance().smsTemplates.getAll();
        // While updates are suspended, the delete does not reach the list: it still contains the
        // template until resumeUpdates applies the change.
        all.suspendUpdates();
        assertTrue(BlacklistDb.getInstance().smsTemplates.delete(loaded));
        assertTrue(all.contains(loaded));
        all.resumeUpdates();
        assertFalse(all.contains(loaded));
        BlacklistDb.resetInstance();
        // After another reset, get gives null for the deleted id, so the row has left the database
        // as well.
        assertNull(BlacklistDb.getInstance().smsTemplates.get(id));
    }

    @Test
    public void chainItemsAndProfileListsKeepTheirPriorityOrder() {
        BlacklistDb db = BlacklistDb.getInstance();
        ActionChain chain = db.actionChains.create();
        List<RawActionChainItem> added = new ArrayList<RawActionChainItem>();
        for (ActionType type : new ActionType[] { ActionType.Block, ActionType.Vibrate, ActionType.SendSms }) {
            RawActionChainItem item = new RawActionChainItem();
            item.actionType = type;
            // Items are appended in the order Block, Vibrate, SendSms. SendSms then gets 77 in
            // slot 4 and is moved to the front.
            added.add(chain.addItem(DatabaseProvider.getDatabase(), item));
        }
        added.get(2).setInt(4, 77);
        added.get(2).save();
        chain.moveItem(added.get(2), 0);

        ProfileListManager profile = db.profiles.create();
        EntryList first = db.entryLists.create();
        EntryList second = db.entryLists.create();
        profile.createEntry(DatabaseProvider.getDatabase(), first);
        profile.createEntry(DatabaseProvider.getDatabase(), second);
        // The second list is moved to position 0, so after reloading, second comes before first.
        profile.moveItem(profile.getItems().get(1), 0);

        // Reloading shows that both moves stored the new priorities, not only reordered the cached
        // lists.
        BlacklistDb.resetInstance();
        db = BlacklistDb.getInstance();
        List<RawActionChainItem> items = db.actionChains.get(chain.chain._id).getItems();
        assertEquals(ActionType.SendSms, items.get(0).actionType);
        assertEquals(ActionType.Block, items.get(1).actionType);
        assertEquals(ActionType.Vibrate, items.get(2).actionType);
        assertEquals(77, items.get(0).getInt(4, -1));
        // hasChainItem checks both the action type and the slot value: SendSms with 77 in slot 4
        // exists, but Block with that value does not.
        assertTrue(db.hasChainItem(ActionType.SendSms, 4, 77));
        assertFalse(db.hasChainItem(ActionType.Block, 4, 77));

        List<ProfileListEntry> lists = db.profiles.get(profile.profile._id).getItems();
        assertEquals(second.list._id, lists.get(0).getListId());
        assertEquals(first.list._id, lists.get(1).getListId());
        // The profile's list entry holds the same EntryList object that the cache hands out for
        // that id.
        assertSame(db.entryLists.get(second.list._id), lists.get(0).list);
    }

    @Test
    public void logObserversAreToldOfRowsAndGroupsAreMarkedRead() {
        final List<EntityObservable.Action> heard = new ArrayList<EntityObservable.Action>();
        // Records each action the observer hears, in order.
        EntityObservable.Observer<RawLogItem> observer = new EntityObservable.Observer<RawLogItem>() {
            @Override
            public void onChanged(EntityObservable<RawLogItem> source, RawLogItem entity, EntityObservable.Action action) {
                heard.add(action);
            }
        };
        RawLogItem.addObserver(observer);
        // The starting count is taken first, so the checks measure only the two rows added here.
        int unreadSms = BlacklistDb.getInstance().getUnreadSmsCount();
        RawLogItem item = new RawLogItem();
        item.itemType = RawItemType.Sms;
        // The group key is unique to this run, so markGroupRead touches only these two rows.
        item.groupKey = "g" + System.nanoTime();
        item.save();
        RawLogItem other = new RawLogItem();
        other.itemType = RawItemType.Sms;
        other.groupKey = item.groupKey;
        other.save();
        // Each new SMS log row counts as unread, which adds 2 for the two rows saved here.
        assertEquals(unreadSms + 2, BlacklistDb.getInstance().getUnreadSmsCount());

        // Marking one item's group read also marks the other row, since they share the key, and
        // the count returns to its start.
        BlacklistDb.getInstance().markGroupRead(item);
        assertEquals(unreadSms, BlacklistDb.getInstance().getUnreadSmsCount());
        other.delete();
        // The observer is removed before item is deleted, so it hears only the two inserts and
        // other's delete.
        RawLogItem.removeObserver(observer);
        item.delete();

        // Three actions with Delete at index 2 means markGroupRead was not heard as a change.
        assertEquals(3, heard.size());
        assertEquals(EntityObservable.Action.Insert, heard.get(0));
        assertEquals(EntityObservable.Action.Delete, heard.get(2));
    }
}
