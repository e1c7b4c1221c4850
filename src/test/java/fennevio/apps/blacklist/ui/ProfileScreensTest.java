/*
 * Tests the profiles screen and a profile's lists screen as a user works them: adding, renaming
 * and deleting profiles, tapping a profile to activate it, linking, reordering and unlinking
 * lists, and choosing where a list takes its actions from. Each test starts from an empty database
 * holding one profile, "Home". Results are checked after BlacklistDb.resetInstance, so they come
 * from what was stored and not from cached objects. Several steps expect a started service with
 * the action "config_changed", which tells the blocking side of the change.
 */
package fennevio.apps.blacklist.ui;

import static fennevio.apps.blacklist.ui.ScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.EntryList;
import fennevio.apps.blacklist.cache.ProfileListEntry;
import fennevio.apps.blacklist.cache.ProfileListManager;
import fennevio.apps.blacklist.cache.Schedule;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.utils.ListTypes.ListType;
import tiny.lib.sorm.DatabaseProvider;

@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {
    private BlacklistDb db;
    private ProfileListManager home;

    @Before
    public void setUp() {
        db = emptyDatabase();
        home = profile("Home");
    }

    private ProfileListManager profile(String name) {
        ProfileListManager profile = db.profiles.create();
        profile.profile.name = name;
        profile.profile.save();
        return profile;
    }

    private EntryList list(String name) {
        EntryList list = db.entryLists.create();
        list.list.name = name;
        list.list.save();
        return list;
    }

    /**
     * Searches every profile for the name and returns the first match, or null when none has it.
     */
    private ProfileListManager named(String name) {
        for (ProfileListManager profile : db.profiles.getAll())
            if (name.equals(profile.profile.name))
                return profile;
        return null;
    }

    @Test
    public void profilesAreAddedRenamedAndDeleted() throws Exception {
        Activity screen = fromMain(R.id.btn_profiles);
        ListView rows = awaitRows(((ProfilesActivity) screen).getListView(), 1);

        clickAction(screen, R.id.btn_add);
        // An empty name adds nothing, so only Home remains.
        enter("", DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, db.profiles.getAll().size());
        for (String name : new String[] { "Work", "Temp" }) {
            clickAction(screen, R.id.btn_add);
            enter(name, DialogInterface.BUTTON_POSITIVE);
        }

        // Rows 1 and 2 are Work and Temp after Home; Work becomes Office and Temp is deleted,
        // which leaves 2 profiles.
        awaitRows(rows, 3);
        contextItem(screen, rows, 1, R.id.menu_rename);
        enter("Office", DialogInterface.BUTTON_POSITIVE);
        contextItem(screen, rows, 2, R.id.menu_delete);
        BlacklistDb.resetInstance();
        db = BlacklistDb.getInstance();
        assertEquals(2, db.profiles.getAll().size());
        assertNotNull(named("Office"));
        assertNotNull(named("Home"));
    }

    @Test
    public void activeProfileIsNotDeleted() throws Exception {
        AppSettings.init(RuntimeEnvironment.getApplication());
        AppSettings.setActiveProfileId(home.profile._id, false);
        Activity screen = fromMain(R.id.btn_profiles);
        // Deleting the active profile shows a confirmation whose message is
        // confirm_delete_act_profile; nothing is pressed, so Home must still be stored.
        contextItem(screen, awaitRows(((ProfilesActivity) screen).getListView(), 1), 0, R.id.menu_delete);

        assertEquals(screen.getString(R.string.confirm_delete_act_profile), shadowOf(dialog()).getMessage());
        BlacklistDb.resetInstance();
        assertNotNull(BlacklistDb.getInstance().profiles.get(home.profile._id));
    }

    @Test
    public void tapActivatesAndAsksFirstWhileAScheduleRuns() throws Exception {
        ProfileListManager work = profile("Work");
        ProfileListManager night = profile("Night");
        Activity screen = fromMain(R.id.btn_profiles);
        ListView rows = awaitRows(((ProfilesActivity) screen).getListView(), 3);
        // Clearing the recorded services lets the next check see the service that the tap started.
        shadowOf(screen).clearStartedServices();
        tapRow(rows, 1);
        assertEquals(work.profile._id, AppSettings.getActiveProfileId());
        assertEquals("config_changed", shadowOf(screen).getNextStartedService().getAction());

        Schedule always = db.schedules.create();
        // Every bit of the 0x7F day mask and a duration of 24 * 60 = 1440, for Work, which the
        // test relies on to put a schedule in force at the current time; a zero override time and
        // schedules turned on complete the setup.
        always.schedule.daysMask = 0x7F;
        always.schedule.duration = 24 * 60;
        always.schedule.profileId = work.profile._id;
        always.schedule.save();
        AppSettings.setSchedulesEnabled(true);
        AppSettings.setScheduleOverrideTime(0L);
        // While the schedule runs, tapping Night first asks with msg_schedule_running; the
        // negative button keeps Work active.
        tapRow(rows, 2);
        assertEquals(screen.getString(R.string.msg_schedule_running), shadowOf(dialog()).getMessage());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(work.profile._id, AppSettings.getActiveProfileId());

        tapRow(rows, 2);
        // The positive button activates Night and turns schedules off.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(night.profile._id, AppSettings.getActiveProfileId());
        assertFalse(AppSettings.isSchedulesEnabled());
    }

    /** Opens the lists of the first profile from its row on the profiles screen. */
    private ProfileListActivity profileLists() throws Exception {
        Activity profiles = fromMain(R.id.btn_profiles);
        ListView rows = awaitRows(((ProfilesActivity) profiles).getListView(), 1);
        // The subtitle check expects Home to be linked to a list named "Spam" before this helper
        // runs.
        assertEquals("Lists: Spam", awaitShown(rows, 0, R.id.tv_subtitle_1));
        clickInRow(rows, 0, R.id.btn_advanced1);
        return next(profiles);
    }

    @Test
    public void listsAreLinkedReorderedAndUnlinked() throws Exception {
        EntryList spam = list("Spam");
        EntryList friends = list("Friends");
        home.createEntry(DatabaseProvider.getDatabase(), spam);
        ProfileListActivity screen = profileLists();
        ListView rows = awaitRows(screen.getListView(), 1);

        clickAction(screen, R.id.btn_add);
        ListsActivity picker = next(screen);
        // The picker offers only lists that Home does not already link, so Friends is the one row.
        ListView offered = awaitRows(picker.getListView(), 1);
        assertEquals(friends.list._id, ((EntryList) offered.getAdapter().getItem(0)).list._id);
        tapRow(offered, 0);
        assertTrue(picker.isFinishing());
        // The picker's result intent is handed back to the lists screen, which links Friends as a
        // second row.
        answer(screen, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        awaitRows(rows, 2);

        // a drop on the grabber tells the order; the engine hears of it when the screen pauses
        screen.onItemMoved(1, 0);
        shadowOf(screen).clearStartedServices();
        screen.onPause();
        assertEquals("config_changed", shadowOf(screen).getNextStartedService().getAction());
        // Renaming row 0 renames the Friends list itself to "Pals", and advanced button 1 opens
        // its entries.
        contextItem(screen, rows, 0, R.id.menu_rename);
        enter("Pals", DialogInterface.BUTTON_POSITIVE);
        clickInRow(rows, 0, R.id.btn_advanced1);
        assertEquals(EntriesListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Removing row 1 unlinks Spam, so the stored profile keeps only Friends.
        contextItem(screen, rows, 1, R.id.menu_remove);

        BlacklistDb.resetInstance();
        ProfileListManager saved = BlacklistDb.getInstance().profiles.get(home.profile._id);
        assertEquals(1, saved.getItems().size());
        assertEquals(friends.list._id, saved.getItems().get(0).getListId());
        assertEquals("Pals", BlacklistDb.getInstance().entryLists.get(friends.list._id).list.name);
    }

    @Test
    public void actionSourceIsChosenAndItsActionsEdited() throws Exception {
        home.createEntry(DatabaseProvider.getDatabase(), list("Spam"));
        ProfileListActivity screen = profileLists();
        ListView rows = awaitRows(screen.getListView(), 1);

        clickInRow(rows, 0, R.id.btn_advanced2);
        // Item 2 of the advanced-2 popup makes the list take its actions from the profile's own
        // list item (ListType.ProfileList).
        choosePopup(2);
        ProfileListEntry item = home.getItems().get(0);
        assertEquals(ListType.ProfileList, item.getActionsFrom());
        shadowOf(screen).clearStartedServices();
        screen.onPause();
        assertEquals("config_changed", shadowOf(screen).getNextStartedService().getAction());

        clickInRow(rows, 0, R.id.btn_advanced2);
        // Item 3 opens ActionsChainActivity and leaves the item storing a chain of its own: an id
        // above 0 that can be loaded after the reset.
        choosePopup(3);
        Intent editor = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActionsChainActivity.class.getName(), editor.getComponent().getClassName());
        BlacklistDb.resetInstance();
        item = BlacklistDb.getInstance().profiles.get(home.profile._id).getItems().get(0);
        assertEquals(ListType.ProfileList, item.getActionsFrom());
        assertTrue(item.item.actionChainId > 0);
        assertNotNull(BlacklistDb.getInstance().actionChains.get(item.item.actionChainId));
    }
}
