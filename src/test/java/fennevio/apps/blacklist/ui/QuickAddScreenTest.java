package fennevio.apps.blacklist.ui;

import static fennevio.apps.blacklist.phone.StartedServices.insert;
import static fennevio.apps.blacklist.ui.ScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.Entry;
import fennevio.apps.blacklist.cache.EntryList;
import fennevio.apps.blacklist.cache.ProfileListManager;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.EntryType;
import fennevio.apps.blacklist.phone.StartedServices;

/** Quick add, and the contacts picker it and the list screen open. */
@RunWith(RobolectricTestRunner.class)
public class QuickAddScreenTest {
    private BlacklistDb db;
    /**
     * The only list present before a test, so it comes first in entryLists.getAll().
     */
    private EntryList spam;

    @Before
    public void setUp() {
        db = emptyDatabase();
        spam = db.entryLists.create();
        spam.list.name = "Spam";
        spam.list.save();
        StartedServices.standInPhone();
        // Alice and Bob are the two rows the people page lists; the search test narrows them to
        // Bob, whose number is +4930222.
        insert(ContactsContract.Data.CONTENT_URI, "display_name", "Alice", "mimetype", Phone.CONTENT_ITEM_TYPE, "data1", "+4930111", "data2", 2);
        insert(ContactsContract.Data.CONTENT_URI, "display_name", "Bob", "mimetype", Phone.CONTENT_ITEM_TYPE, "data1", "+4930222", "data2", 2);
        insert(CallLog.Calls.CONTENT_URI, "number", "+4930333", "type", 3, "date", 5L);
        // The groups page shows this group with a count of one contact, which comes from the
        // membership row inserted next.
        insert(ContactsContract.Groups.CONTENT_URI, "title", "Family");
        // Alice in Family: a member row, which the people page doesn't show
        insert(ContactsContract.Data.CONTENT_URI, "display_name", "Alice", "mimetype", GroupMembership.CONTENT_ITEM_TYPE, "data1", 1);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Turns the picker to a page and waits for its rows. */
    private static View page(ContactsPickerActivity picker, int position) throws Exception {
        // idle lets the pager create and attach the page's fragment before it is looked up.
        picker.viewPager.setCurrentItem(position);
        idle();
        // Pages are found by the tag that the support FragmentPagerAdapter gives them,
        // "android:switcher:<pager id>:<position>"; any other naming would leave page null.
        Fragment page = picker.getSupportFragmentManager().findFragmentByTag("android:switcher:" + picker.viewPager.getId() + ":" + position);
        final ListView list = (ListView) page.getView().findViewById(android.R.id.list);
        // Rows load in the background, so the list has no adapter until they arrive; waiting for
        // the adapter rather than a count lets this serve pages of any size.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        return page.getView();
    }

    private static ListView rows(View page) {
        return (ListView) page.findViewById(android.R.id.list);
    }

    @Test
    public void numberGoesIntoANewListThatIsAddedToTheProfile() throws Exception {
        // Home is the only profile, so the list that quick add creates must be added to it by
        // name.
        ProfileListManager home = db.profiles.create();
        home.profile.name = "Home";
        home.profile.save();
        Activity screen = fromMain(R.id.btn_quick_add);

        type(screen, R.id.ed_contact, "+4915112345678");
        // a ticked box shows its field, an unticked one hides it
        assertFalse(screen.findViewById(R.id.ed_profile).isShown());
        screen.findViewById(R.id.cb_profile_details).performClick();
        assertTrue(screen.findViewById(R.id.ed_profile).isShown());
        screen.findViewById(R.id.cb_list_details).performClick();
        assertTrue(screen.findViewById(R.id.ed_list).isShown());
        screen.findViewById(R.id.cb_list_details).performClick();
        assertFalse(screen.findViewById(R.id.ed_list).isShown());
        type(screen, R.id.ed_profile, "Home");
        // Number and profile are filled in but no list is named, so add first asks with
        // msg_no_list_selected; pressing positive lets it create a list.
        screen.findViewById(R.id.btn_add).performClick();
        assertEquals(screen.getString(R.string.msg_no_list_selected), shadowOf(dialog()).getMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        // Reloading makes the assertions read the stored rows rather than objects cached in the
        // old instance.
        BlacklistDb.resetInstance();
        db = BlacklistDb.getInstance();
        // Index 1 is taken as the list quick add made, because Spam from setUp is index 0.
        EntryList created = db.entryLists.getAll().get(1);
        assertEquals(screen.getString(R.string.fmt_list_for, "+4915112345678"), created.list.name);
        assertEquals("+4915112345678", created.getAll().get(0).entry.number);
        // The profile's first item points at the new list.
        assertEquals(created.list._id, db.profiles.get(home.profile._id).getItems().get(0).getListId());
    }

    @Test
    public void contactPickedFromPeopleGoesIntoTheNamedList() throws Exception {
        // A PhoneLookup row for Alice's number; the entry saved below carries the name Alice from
        // it.
        insert(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, "lookup", "alice", "display_name", "Alice", "number", "+4930111", "type", 2);
        Activity screen = fromMain(R.id.btn_quick_add);
        screen.findViewById(R.id.btn_select_source).performClick();
        final ContactsPickerActivity picker = next(screen);
        // Row 0 of page 1, the people page, is Alice.
        tapRow(rows(page(picker, 1)), 0);
        // The picker finishes after setting its result, so waiting for isFinishing makes
        // getResultIntent the final one.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return picker.isFinishing();
            }
        });
        answer(screen, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // The list field shows only once its box is ticked, as the first test checks.
        screen.findViewById(R.id.cb_list_details).performClick();
        type(screen, R.id.ed_list, "Spam");
        screen.findViewById(R.id.btn_add).performClick();
        // The entry is saved at once, with no dialog, because a list was named.
        Entry saved = db.entryLists.get(spam.list._id).getAll().get(0);
        assertEquals("+4930111", saved.entry.number);
        assertEquals("Alice", saved.entry.name);
    }

    @Test
    public void missingNumberIsReported() throws Exception {
        Activity screen = fromMain(R.id.btn_quick_add);
        type(screen, R.id.ed_list, "Spam");
        screen.findViewById(R.id.btn_add).performClick();
        assertEquals(screen.getString(R.string.val_err_no_number), shadowOf(dialog()).getMessage());
        // The number check stops the add before anything is written to Spam.
        assertEquals(0, spam.getAll().size());
    }

    @Test
    public void pickerPagesSearchAndReturnSeveralChoicesToTheList() throws Exception {
        ListsActivity lists = (ListsActivity) fromMain(R.id.btn_lists);
        // The single row is Spam.
        tapRow(awaitRows(lists.getListView(), 1), 0);
        EntriesListActivity entries = next(lists);
        clickAction(entries, R.id.btn_add);
        choosePopup(1);
        final ContactsPickerActivity picker = next(entries);

        assertEquals(9, rows(page(picker, 0)).getAdapter().getCount());
        // These counts come from the seeded data; the group's subtitle reads fmt_contacts_count of
        // 1 because of Alice's membership row.
        assertEquals(1, rows(page(picker, 2)).getAdapter().getCount());
        ListView groups = rows(page(picker, 3));
        assertEquals(1, groups.getAdapter().getCount());
        assertEquals(picker.getString(R.string.fmt_contacts_count, 1), awaitShown(groups, 0, R.id.tv_subtitle_1));
        tapRow(groups, 0);

        View page = page(picker, 1);
        final ListView people = rows(page);
        // Both phone contacts, Alice and Bob.
        assertEquals(2, people.getAdapter().getCount());
        ((EditText) page.findViewById(R.id.ed_search_text)).setText("bo");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return people.getAdapter().getCount() == 1;
            }
        });
        tapRow(people, 0);
        // The add button's label counts the chosen rows on a second line, here "\n(1)".
        assertEquals(picker.getString(R.string.add) + "\n(1)", ((android.widget.Button) picker.findViewById(R.id.btn_add)).getText().toString());
        picker.findViewById(R.id.btn_add).performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return picker.isFinishing();
            }
        });
        // The picker's result goes back to the entries screen, which adds the choices to Spam.
        answer(entries, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        BlacklistDb.resetInstance();
        Entry added = BlacklistDb.getInstance().entryLists.get(spam.list._id).getAll().get(0);
        assertEquals(EntryType.Number, added.entry.type);
        assertEquals("+4930222", added.entry.number);
        assertTrue(added.entry.isGenName);
    }
}
