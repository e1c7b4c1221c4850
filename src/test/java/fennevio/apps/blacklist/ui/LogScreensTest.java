package fennevio.apps.blacklist.ui;

import static fennevio.apps.blacklist.ui.ScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ListFragment;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.NotifyNumber;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.RawItemType;
import fennevio.apps.blacklist.db.raw.RawLogItem;
import fennevio.apps.blacklist.phone.StartedServices;
import fennevio.apps.blacklist.utils.NumberEntry;
import tiny.lib.phone.device.StandInPhoneBook;
import tiny.lib.sorm.PersistentQueries;

@RunWith(RobolectricTestRunner.class)
public class LogScreensTest {
    /**
     * SPAM gets the call rows logged under the "Spam" list and FRIEND gets the SMS row under
     * "Friends", so each number has its own row on the grouped page.
     */
    private static final String SPAM = "+4915111111111";
    private static final String FRIEND = "+4915122222222";
    private StandInPhoneBook phone;

    @Before
    public void setUp() {
        // Emptying first means each test starts with only the rows seeded below.
        emptyDatabase();
        phone = StartedServices.standInPhone();
        // Two Spam calls and one Friends SMS dated 1000 to 3000, so log leaves their group key
        // null; the grouped page still shows them as two rows, one per number.
        log(SPAM, RawItemType.Call, "Spam", 1000);
        log(SPAM, RawItemType.Call, "Spam", 2000);
        log(FRIEND, RawItemType.Sms, "Friends", 3000);
        // A system call row for SPAM dated 4000 goes in through the content resolver, so the
        // system page shows it and awaitPhone("calls") starts at 1.
        ContentValues call = new ContentValues();
        call.put("number", SPAM);
        call.put("date", 4000L);
        call.put("type", 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://call_log/calls"), call);
        // A system SMS from FRIEND dated 5000 is newer than the call, so it sits at row 0 of the
        // system page and the call at row 1.
        ContentValues sms = new ContentValues();
        sms.put("address", FRIEND);
        sms.put("date", 5000L);
        sms.put("type", 1);
        sms.put("body", "hello");
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms"), sms);
    }

    /** A logged item; the blocking engine gives it the group key that the log screen gives older ones. */
    private static void log(String number, RawItemType type, String list, long date) {
        RawLogItem item = new RawLogItem();
        // Only rows dated after 5000 get a key, the match key that NumberEntry derives from the
        // number alone; the rows logged at 6000 and 7000 in the tests get one, and the setUp rows
        // do not.
        item.groupKey = date > 5000 ? new NumberEntry(null, number).getMatchKey() : null;
        item.number = number;
        item.itemType = type;
        item.reasonList = list;
        item.date = date;
        item.data = "text " + date;
        item.save();
    }

    private static int logged(String number) {
        // Counts a number's app log rows by loading every matching row and taking the list size;
        // the number is put inside quotes in the where clause.
        return PersistentQueries.findAll(RawLogItem.class, null, 0, -1, null, "number = '" + number + "'").size();
    }

    private static LogActivity openLogs(final int pages) throws Exception {
        // Polls until the pager's adapter reports the expected number of pages; every test here
        // waits for 4.
        final LogActivity screen = (LogActivity) fromMain(R.id.btn_logs);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.viewPager.getAdapter().getCount() == pages;
            }
        });
        return screen;
    }

    private static ListFragment page(LogActivity screen, int position) {
        // Selecting the page and idling lets the pager build its fragment, and instantiateItem
        // then hands back that page's ListFragment.
        screen.viewPager.setCurrentItem(position);
        idle();
        return (ListFragment) screen.viewPager.getAdapter().instantiateItem(screen.viewPager, position);
    }

    /** Long-presses a row of the page and picks the items of the menu dialogs by their titles. */
    private static void itemMenu(ListFragment page, int position, String... titles) {
        // Calls onCreateContextMenu with a menu info for the row instead of a real long press.
        // Each title is looked up among the items of the dialog shown at that moment, so nested
        // menus take their titles in order, such as Export and then "Export this entry"; a title
        // that is not found gives index -1.
        ListView list = page.getListView();
        page.onCreateContextMenu(null, list, new AdapterView.AdapterContextMenuInfo(list, position, position));
        for (String title : titles)
            shadowOf(dialog()).clickOnItem(Arrays.asList(shadowOf(dialog()).getItems()).indexOf(title));
        idle();
    }

    private static String title(int id) {
        // Menu titles come from the app's string resources, so they match whatever text the
        // dialogs list.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void pagesShowAllEachListAndSystemLogsByFilter() throws Exception {
        // Page 0 shows 2 system rows, page 1 shows 2 grouped rows, page 3 shows 1 row and page 2
        // shows the Friends SMS, whose subtitle is its data "text 3000".
        LogActivity screen = openLogs(4);
        ListView all = awaitRows(page(screen, 1).getListView(), 2);
        awaitRows(page(screen, 3).getListView(), 1);
        ListView friends = awaitRows(page(screen, 2).getListView(), 1);
        assertEquals("text 3000", awaitShown(friends, 0, R.id.tv_subtitle_1));
        awaitShown(friends, 0, R.id.tv_date);
        ListView system = awaitRows(page(screen, 0).getListView(), 2);

        // Both entries of the filter popup start checked; choosing entry 1 stores 2 and drops one
        // row from the system page and one from the all page.
        clickAction(screen, R.id.menu_log_filter);
        ListView kinds = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        assertTrue(kinds.isItemChecked(0) && kinds.isItemChecked(1));
        choosePopup(1);
        assertEquals(2, AppSettings.getLogFilter());
        awaitRows(system, 1);
        awaitRows(page(screen, 1).getListView(), 1);

        // Choosing entry 1 again stores 3, the value that goes with both entries checked.
        clickAction(screen, R.id.menu_log_filter);
        choosePopup(1);
        assertEquals(3, AppSettings.getLogFilter());
    }

    private static int row(ListView list, String number) {
        // Returns the adapter position of the first row with that number, or -1 if none has it;
        // callers look positions up again after each reload, because rows move.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (number.equals(((RawLogItem) list.getAdapter().getItem(i)).number))
                return i;
        return -1;
    }

    /** Waits until the page shows the reload that the last change started: these numbers, in this order, as the item menu reads them. */
    private static void awaitOrder(final ListView list, final String... numbers) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A null adapter counts as not loaded yet. For example, awaitOrder(rows, SPAM,
                // FRIEND) passes only when there are exactly 2 rows, SPAM at 0 and FRIEND at 1.
                boolean shown = list.getAdapter() != null && list.getAdapter().getCount() == numbers.length;
                for (int i = 0; shown && i < numbers.length; i++)
                    shown = row(list, numbers[i]) == i;
                return shown;
            }
        });
    }

    private void awaitLogged(final String number, final int count) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return logged(number) == count;
            }
        });
    }

    /** Waits until the phone's call log or SMS store holds this many rows. */
    private void awaitPhone(final String table, final int count) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return phone.count(table) == count;
            }
        });
    }

    @Test
    public void appLogItemIsTestedCopiedAddedClearedDeletedAndExported() throws Exception {
        LogActivity screen = openLogs(4);
        ListFragment all = page(screen, 1);
        ListView rows = awaitRows(all.getListView(), 2);
        // The test-number item starts an activity with the row's number as the "number" extra; Add
        // starts QuickAddActivity with the same extra.
        itemMenu(all, row(rows, SPAM), title(R.string.menu_test_number));
        assertEquals(SPAM, shadowOf(screen).getNextStartedActivity().getStringExtra("number"));
        itemMenu(all, row(rows, SPAM), title(R.string.add));
        Intent add = shadowOf(screen).getNextStartedActivity();
        assertEquals(QuickAddActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(SPAM, add.getStringExtra("number"));
        itemMenu(all, row(rows, FRIEND), "Copy number");
        assertEquals(FRIEND, ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

        // Clearing moves the system call into the app log: SPAM goes from 2 to 3 app rows and the
        // phone's calls go from 1 to 0, and the call, dated 4000, puts SPAM first.
        itemMenu(all, row(rows, SPAM), "Clear from logs");
        awaitLogged(SPAM, 3);
        awaitPhone("calls", 0);
        awaitOrder(rows, SPAM, FRIEND);
        // Exporting one entry writes it back to the phone, so calls goes from 0 to 1.
        itemMenu(all, row(rows, SPAM), title(R.string.export), "Export this entry");
        awaitPhone("calls", 1);
        // Deleting that entry leaves 2 SPAM rows; its newest is now 2000, so FRIEND (3000) moves
        // to the top.
        itemMenu(all, row(rows, SPAM), title(R.string.delete), "Delete this entry");
        awaitLogged(SPAM, 2);
        awaitOrder(rows, FRIEND, SPAM);
        // Exporting all of the number removes its 2 remaining app rows and adds them to the phone,
        // so calls goes from 1 to 3.
        itemMenu(all, row(rows, SPAM), title(R.string.export), "Export all of this number");
        awaitLogged(SPAM, 0);
        awaitPhone("calls", 3);
        awaitOrder(rows, FRIEND);

        // A new SPAM row dated 6000 goes to the top; deleting all of the number removes it and
        // leaves FRIEND's row untouched.
        log(SPAM, RawItemType.Call, "Spam", 6000);
        awaitOrder(rows, SPAM, FRIEND);
        itemMenu(all, row(rows, SPAM), title(R.string.delete), "Delete all of this number");
        awaitLogged(SPAM, 0);
        assertEquals(1, logged(FRIEND));
        awaitOrder(rows, FRIEND);
        log(SPAM, RawItemType.Call, "Spam", 7000);
        awaitOrder(rows, SPAM, FRIEND);
        // "Export all" picked on FRIEND's row exports every app row, not just that number's: both
        // numbers drop to 0, the SMS count goes from 1 to 2 and calls goes from 3 to 4.
        itemMenu(all, row(rows, FRIEND), title(R.string.export), "Export all");
        awaitLogged(FRIEND, 0);
        assertEquals(0, logged(SPAM));
        awaitPhone("sms", 2);
        awaitPhone("calls", 4);
    }

    @Test
    public void systemLogItemIsClearedIntoTheAppLogCopiedAndAdded() throws Exception {
        LogActivity screen = openLogs(4);
        ListFragment system = page(screen, 0);
        awaitRows(system.getListView(), 2);
        // Row 0 is FRIEND because the system SMS (5000) is newer than the call (4000); row 1 is
        // SPAM.
        itemMenu(system, 0, "Copy number");
        assertEquals(FRIEND, ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        itemMenu(system, 1, title(R.string.add));
        assertEquals(SPAM, shadowOf(screen).getNextStartedActivity().getStringExtra("number"));
        // Clearing the system call removes it from the system page and the phone and adds it to
        // the app log, giving 3 SPAM rows.
        itemMenu(system, 1, "Clear from logs");
        awaitRows(system.getListView(), 1);
        assertEquals(3, logged(SPAM));
        awaitPhone("calls", 0);
    }

    @Test
    public void logGroupShowsOneNumberByTypeAndDeletesAndExports() throws Exception {
        LogActivity screen = openLogs(4);
        ListView rows = awaitRows(page(screen, 1).getListView(), 2);
        // Tapping the grouped SPAM row opens the group screen; its page 0 holds both SPAM calls
        // and page 2 is empty, since SPAM has no SMS rows.
        tapRow(rows, row(rows, SPAM));
        LogGroupActivity group = next(screen);
        ListFragment all = (ListFragment) group.viewPager.getAdapter().instantiateItem(group.viewPager, 0);
        awaitRows(all.getListView(), 2);
        group.viewPager.setCurrentItem(2);
        idle();
        ListFragment sms = (ListFragment) group.viewPager.getAdapter().instantiateItem(group.viewPager, 2);
        awaitRows(sms.getListView(), 0);

        // Within the group, deleting one entry leaves 1 row, and "Export all" then takes only
        // SPAM's last row: calls goes from 1 to 2 and FRIEND keeps its row.
        itemMenu(all, 0, title(R.string.delete), "Delete this entry");
        awaitLogged(SPAM, 1);
        awaitRows(all.getListView(), 1);
        itemMenu(all, 0, title(R.string.export), "Export all");
        awaitLogged(SPAM, 0);
        awaitPhone("calls", 2);
        assertEquals(1, logged(FRIEND));
    }

    @Test
    public void blockOfferAddsStopsOrNeverOffersAgain() throws Exception {
        startMain();
        BlacklistDb db = BlacklistDb.getInstance();
        // A notify-number row for SPAM, whose id the offer dialog is opened with each time.
        NotifyNumber counted = db.notifyNumbers.create();
        counted.notifyNumber.number = SPAM;
        counted.notifyNumber.save();
        AppSettings.setOfferBlockEnabled(true);
        BlockOfferDialog offer = Robolectric.buildActivity(BlockOfferDialog.class, BlockOfferDialog.newIntent(counted.notifyNumber._id)).setup().get();
        // The neutral button turns the offer off for good and closes the dialog.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(AppSettings.isOfferEnabled());
        assertTrue(offer.isFinishing());

        offer = Robolectric.buildActivity(BlockOfferDialog.class, BlockOfferDialog.newIntent(counted.notifyNumber._id)).setup().get();
        press(DialogInterface.BUTTON_NEGATIVE);
        // Resetting the instance makes the next read come from storage, so the check sees
        // shouldNotify as it was saved.
        BlacklistDb.resetInstance();
        assertFalse(BlacklistDb.getInstance().notifyNumbers.get(counted.notifyNumber._id).notifyNumber.shouldNotify);

        offer = Robolectric.buildActivity(BlockOfferDialog.class, BlockOfferDialog.newIntent(counted.notifyNumber._id)).setup().get();
        // The positive button starts an activity with the number to add and deletes the
        // notify-number row.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(SPAM, shadowOf(offer).getNextStartedActivity().getStringExtra("number"));
        BlacklistDb.resetInstance();
        assertNull(BlacklistDb.getInstance().notifyNumbers.get(counted.notifyNumber._id));
    }
}
