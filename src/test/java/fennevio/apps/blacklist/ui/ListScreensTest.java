/*
 * Exercises the lists screen and the entries screen of one list, both reached from the main
 * screen, through ScreenDriver's tap, context menu and dialog helpers. setUp starts each test from
 * an empty database with one list, Spam. Spam is the first row, and it is the list that entries()
 * opens; tests add entries to it before opening the screens. saved() drops the cached BlacklistDb
 * instance and reads the list again, so asserts check what reached the database rather than
 * objects the screen holds. Import, export and log clearing report their end later through a toast
 * or a count, so those tests poll with await.
 */
package fennevio.apps.blacklist.ui;

import static fennevio.apps.blacklist.ui.ScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;
import android.widget.EditText;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.Entry;
import fennevio.apps.blacklist.cache.EntryList;
import fennevio.apps.blacklist.cache.ProfileListManager;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.EntryType;
import fennevio.apps.blacklist.db.raw.RawLogItem;
import fennevio.apps.blacklist.phone.StartedServices;
import tiny.lib.phone.device.StandInPhoneBook;
import tiny.lib.sorm.DatabaseProvider;
import tiny.lib.sorm.PersistentQueries;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    /**
     * The number in the form the app stores; picked and imported numbers written with spaces are
     * expected to come out as this exact string.
     */
    private static final String SPAMMER = "+4915112345678";

    private BlacklistDb db;
    private EntryList spam;

    @Before
    public void setUp() {
        // Each test starts with Spam as its only list.
        db = emptyDatabase();
        spam = db.entryLists.create();
        spam.list.name = "Spam";
        spam.list.save();
    }

    /**
     * Saves straight to the database, so the entry exists before any screen opens and loads it.
     */
    private Entry add(EntryList list, EntryType type, String number) {
        Entry entry = list.create();
        entry.entry.type = type;
        entry.entry.number = number;
        entry.entry.save();
        return entry;
    }

    /**
     * Waits until the view shows one row per stored list, so later taps land on filled rows.
     */
    private ListsActivity lists() throws Exception {
        ListsActivity screen = (ListsActivity) fromMain(R.id.btn_lists);
        awaitRows(screen.getListView(), db.entryLists.getAll().size());
        return screen;
    }

    private EntriesListActivity entries() throws Exception {
        ListsActivity lists = lists();
        tapRow(lists.getListView(), 0);
        EntriesListActivity screen = next(lists);
        awaitRows(screen.getListView(), spam.getAll().size());
        return screen;
    }

    /**
     * The cached instance is dropped first; otherwise the same in-memory objects the screen edited
     * would be read back.
     */
    private List<Entry> saved() {
        BlacklistDb.resetInstance();
        return new ArrayList<Entry>(BlacklistDb.getInstance().entryLists.get(spam.list._id).getAll());
    }

    @Test
    public void listsAreAddedRenamedAndDeletedWithTheirWarnings() throws Exception {
        add(spam, EntryType.Number, SPAMMER);
        EntryList friends = db.entryLists.create();
        friends.list.name = "Friends";
        friends.list.save();
        ProfileListManager home = db.profiles.create();
        home.createEntry(DatabaseProvider.getDatabase(), friends);
        ListsActivity screen = lists();
        ListView rows = screen.getListView();
        // Spam holds one entry, so its subtitle reads fmt_entries formatted with 1.
        assertEquals(screen.getString(R.string.fmt_entries, 1), awaitShown(rows, 0, R.id.tv_subtitle_1));

        clickAction(screen, R.id.btn_add);
        enter("Work", DialogInterface.BUTTON_POSITIVE);
        // Adding Work gives three lists, with the new one as row 2, after Spam and Friends.
        awaitRows(rows, 3);
        contextItem(screen, rows, 2, R.id.menu_rename);
        enter("Office", DialogInterface.BUTTON_POSITIVE);
        // The advanced button of the new list opens its action chain screen; actionChainId > 0
        // below shows that a chain was stored for it.
        clickInRow(rows, 2, R.id.btn_advanced2);
        assertEquals(ActionsChainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Spam is in no profile and gets the plain confirmation; after it goes, Friends is row 0
        // and, being in the home profile, gets the stronger warning, which is declined.
        contextItem(screen, rows, 0, R.id.menu_delete);
        assertEquals(screen.getString(R.string.confirm_delete_list), shadowOf(dialog()).getMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        awaitRows(rows, 2);
        contextItem(screen, rows, 0, R.id.menu_delete);
        assertEquals(screen.getString(R.string.confirm_delete_list_in_profiles), shadowOf(dialog()).getMessage());
        press(DialogInterface.BUTTON_NEGATIVE);

        // Reloaded from storage: Spam is gone, Friends survived the declined delete and Work
        // carries its new name.
        BlacklistDb.resetInstance();
        db = BlacklistDb.getInstance();
        assertNull(db.entryLists.get(spam.list._id));
        assertEquals("Friends", db.entryLists.getAll().get(0).list.name);
        assertEquals("Office", db.entryLists.getAll().get(1).list.name);
        assertTrue(db.entryLists.getAll().get(1).list.actionChainId > 0);
    }

    @Test
    public void exportWritesTheNumbersOfTheList() throws Exception {
        add(spam, EntryType.Number, SPAMMER).entry.name = "Bob, Jr.";
        // add saved the entry before it had a name, so it is saved once more with the name.
        spam.getAll().get(0).entry.save();
        // An Everyone entry has no number and is expected to be left out of the file.
        add(spam, EntryType.Everyone, "Everyone");
        final ListsActivity screen = lists();
        // The out directory does not exist yet; the export is expected to create it.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out/spam.fpf");

        contextItem(screen, screen.getListView(), 0, R.id.menu_export_to_file);
        enter(file.getPath(), DialogInterface.BUTTON_POSITIVE);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.getString(R.string.export_complete).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // One line per number entry: the number and the name are percent-encoded and each ends
        // with a comma, so the comma inside the name cannot split a field.
        assertEquals(Arrays.asList("%2B4915112345678,Bob%2C%20Jr.,"), Files.readAllLines(file.toPath()));

        // a path under a file can't be written, and the toast says so
        contextItem(screen, screen.getListView(), 0, R.id.menu_export_to_file);
        enter(new File(file, "spam.fpf").getPath(), DialogInterface.BUTTON_POSITIVE);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void clearingFromLogsMovesTheListsCallsIntoTheAppLog() throws Exception {
        add(spam, EntryType.Number, SPAMMER);
        // Calls inserted through the content resolver below show up in this phone book's calls
        // count, which the wait reads.
        final StandInPhoneBook phone = StartedServices.standInPhone();
        // Two missed calls, one from the listed number and one from a number in no list.
        for (String number : new String[] { SPAMMER, "+4930111222" }) {
            ContentValues call = new ContentValues();
            call.put(CallLog.Calls.NUMBER, number);
            call.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
            call.put(CallLog.Calls.DATE, 1000L);
            RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        }
        ListsActivity screen = lists();

        contextItem(screen, screen.getListView(), 0, R.id.menu_clear_from_logs);
        // Only the listed number's call leaves the device log, so one call remains; that call is
        // then found in the app's own log table.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return phone.count("calls") == 1;
            }
        });
        assertEquals(1, DatabaseProvider.getDatabase().count(PersistentQueries.tableName(RawLogItem.class), "number = ?", new String[] { SPAMMER }));
    }

    @Test
    public void pickedNumbersAndSpecialEntriesAreAdded() throws Exception {
        EntriesListActivity screen = entries();
        clickAction(screen, R.id.btn_add);
        choosePopup(1);
        assertEquals(ContactsPickerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Parallel arrays: picked_types[i] is the kind of picked_entries[i]. The spaced number is
        // stored in its compact form, the star makes a wildcard, and the empty strings go with
        // kinds that need no number.
        Intent picked = new Intent()
                .putExtra("picked_entries", new String[] { "+49 151 12345678", "+49151*", "", "Family", "" })
                .putExtra("picked_types", new int[] { 0, 0, 6, 1, 5 });
        answer(screen, Activity.RESULT_OK, picked);

        List<Entry> entries = saved();
        assertEquals(5, entries.size());
        assertEquals(EntryType.Number, entries.get(0).entry.type);
        assertEquals(SPAMMER, entries.get(0).entry.number);
        assertEquals(EntryType.Wildcard, entries.get(1).entry.type);
        assertEquals(EntryType.Everyone, entries.get(2).entry.type);
        assertEquals(EntryType.Group, entries.get(3).entry.type);
        assertEquals("Family", entries.get(3).entry.number);
        assertEquals(EntryType.Restricted, entries.get(4).entry.type);
        // Earlier service starts are cleared, so the next assertion sees the one started when the
        // screen pauses after its changes.
        shadowOf(screen).clearStartedServices();
        screen.onPause();
        assertEquals("config_changed", shadowOf(screen).getNextStartedService().getAction());
    }

    @Test
    public void numberIsAddedThroughQuickAdd() throws Exception {
        EntriesListActivity screen = entries();
        clickAction(screen, R.id.btn_add);
        choosePopup(0);
        QuickAddActivity quickAdd = next(screen);
        // Opened from a list, quick add shows the list field but locks it to that list.
        assertTrue(quickAdd.findViewById(R.id.ed_list).isShown());
        assertFalse(quickAdd.findViewById(R.id.ed_list).isEnabled());
        ((EditText) quickAdd.findViewById(R.id.ed_contact)).setText(SPAMMER);
        quickAdd.findViewById(R.id.btn_add).performClick();
        assertTrue(quickAdd.isFinishing());
        awaitRows(screen.getListView(), 1);
        assertEquals(SPAMMER, saved().get(0).entry.number);
    }

    @Test
    public void entryIsEditedAndDeleted() throws Exception {
        add(spam, EntryType.Number, SPAMMER);
        add(spam, EntryType.Number, "+4930111222");
        EntriesListActivity screen = entries();

        // Rename opens quick add as an editor for the entry in row 0.
        contextItem(screen, screen.getListView(), 0, R.id.menu_rename);
        QuickAddActivity editor = next(screen);
        ((EditText) editor.findViewById(R.id.ed_contact)).setText("+4930999888");
        ((EditText) editor.findViewById(R.id.ed_contact_name)).setText("Pizza");
        editor.findViewById(R.id.btn_add).performClick();
        assertTrue(editor.isFinishing());
        assertEquals("+4930999888", awaitShown(screen.getListView(), 0, R.id.tv_subtitle_1));
        // Delete removes the second row without a confirmation, so saved() right after finds only
        // the edited entry.
        contextItem(screen, screen.getListView(), 1, R.id.menu_delete);

        List<Entry> entries = saved();
        assertEquals(1, entries.size());
        assertEquals("+4930999888", entries.get(0).entry.number);
        assertEquals("Pizza", entries.get(0).entry.name);
    }

    /**
     * Shared by both import tests: the third item of the add popup starts a chooser that wraps
     * ACTION_GET_CONTENT, and the picked Uri is returned to the screen as its result.
     */
    private void importFile(Uri picked, final int entries) throws Exception {
        final EntriesListActivity screen = entries();
        clickAction(screen, R.id.btn_add);
        choosePopup(2);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        answer(screen, Activity.RESULT_OK, new Intent().setData(picked));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.getString(R.string.msg_import_complete).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(entries, screen.getListView().getAdapter().getCount());
        shadowOf(screen).clearStartedServices();
        screen.onPause();
        assertEquals("config_changed", shadowOf(screen).getNextStartedService().getAction());
    }

    @Test
    public void fpfFileIsImportedWithNames() throws Exception {
        // a document picker hands back a content Uri
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fspam.fpf");
        // Registers bytes for that Uri with Robolectric's resolver, so the import reads them; the
        // second line has a number and an empty name.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream("%2B4915112345678,Bob%2C%20Jr.,\n%2B4930111222,\n".getBytes(StandardCharsets.UTF_8)));
        importFile(picked, 2);
        List<Entry> entries = saved();
        assertEquals(SPAMMER, entries.get(0).entry.number);
        assertEquals("Bob, Jr.", entries.get(0).entry.name);
        assertFalse(entries.get(0).entry.isGenName);
        // A line without a name gets a generated one and is flagged as such; a named line keeps
        // its name and is not flagged.
        assertTrue(entries.get(1).entry.isGenName);
    }

    @Test
    public void textFileIsImportedOneNumberALine() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "numbers.txt");
        // Each line gives one number; the text and separators around it are dropped, so the second
        // line yields only its digits.
        Files.write(file.toPath(), "+4915112345678\nBob: 030-111222\n".getBytes(StandardCharsets.UTF_8));
        importFile(Uri.fromFile(file), 2);
        List<Entry> entries = saved();
        assertEquals(SPAMMER, entries.get(0).entry.number);
        assertEquals("030111222", entries.get(1).entry.number);
    }

    @Test
    public void testCallAndSmsAreLogged() throws Exception {
        add(spam, EntryType.Number, SPAMMER);
        StandInPhoneBook phone = StartedServices.standInPhone();
        EntriesListActivity screen = entries();

        // Each menu item writes one record for the entry's number, one to the calls of the phone
        // book and one to its messages.
        contextItem(screen, screen.getListView(), 0, R.id.menu_log_call);
        contextItem(screen, screen.getListView(), 0, R.id.menu_log_sms);
        assertEquals(1, phone.count("calls"));
        assertEquals(1, phone.count("sms"));
    }
}
