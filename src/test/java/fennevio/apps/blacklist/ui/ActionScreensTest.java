/*
 * Robolectric tests of the screens that edit action chains and the lists of groups, notification
 * types and SMS templates, driven as a user would through the ScreenDriver helpers. setUp gives
 * every test an empty database, a newly built ActionRegistry, a started main screen and a new
 * chain. openEditor stores its controller in the editor field, which add and save depend on. Each
 * result is checked twice: in the stored RawActionChainItem fields, read in prio order by item,
 * and in the row text read by preview. The last three tests make a chain item refer to a group,
 * notification type or template and check that the row cannot be deleted while that reference
 * exists.
 */
package fennevio.apps.blacklist.ui;

import static fennevio.apps.blacklist.ui.ScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;


import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.actions.ActionType;
import fennevio.apps.blacklist.phone.StartedServices;
import fennevio.apps.blacklist.phone.CallBlockMode;
import fennevio.apps.blacklist.cache.ActionChain;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.RawActionChainItem;
import fennevio.apps.blacklist.db.raw.RawNotificationSettings;
import fennevio.apps.blacklist.db.raw.RawSmsTemplate;
import tiny.lib.misc.vibrate.VibrateConfig;
import tiny.lib.sorm.DatabaseProvider;
import tiny.lib.ui.preference.meta.MetaCheckBoxPreference;
import tiny.lib.sorm.PersistentQueries;

@RunWith(RobolectricTestRunner.class)
public class ActionScreensTest {
    private BlacklistDb db;
    private ActionChain chain;
    private ActivityController<ActionsChainActivity> editor;

    @Before
    public void setUp() throws Exception {
        // a spinner tells its listener of a selection as a device does: on layout, none for -1
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        db = emptyDatabase();
        // freshActions runs after emptyDatabase so the actions are rebuilt against this test's
        // database.
        StartedServices.freshActions();
        startMain();
        chain = db.actionChains.create();
    }

    @After
    public void tearDown() {
        // Cleared so the property does not carry over into other tests run in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private ActionsChainActivity openEditor(ActionChain chain) {
        // setup takes the activity through create, start and resume; idle then runs the work it
        // posted before rows are read.
        editor = Robolectric.buildActivity(ActionsChainActivity.class, ActionsChainActivity.createIntent(-1, -1, chain.chain._id, null)).setup();
        idle();
        return editor.get();
    }

    /** The action types that the add dialog offers. */
    private static boolean offered(ActionType type) {
        // The add dialog must already be open; items are compared by identity, which works because
        // they are ActionType constants.
        ListAdapter types = dialog().getListView().getAdapter();
        for (int i = 0; i < types.getCount(); i++)
            if (types.getItem(i) == type)
                return true;
        return false;
    }

    /** Adds an action as the user does: the add button, the type; returns its settings screen, or null when it has none. */
    private ActionSettingsActivity add(ActionType type) {
        ActionsChainActivity screen = editor.get();
        // Every list item matching the type is clicked; a type that is not offered leaves nothing
        // clicked, and the method then returns null.
        screen.findViewById(R.id.btn_add).performClick();
        idle();
        ListAdapter types = dialog().getListView().getAdapter();
        for (int i = 0; i < types.getCount(); i++)
            if (types.getItem(i) == type)
                shadowOf(dialog()).clickOnItem(i);
        idle();
        // Returns null when no activity was started or the started intent names no component; in
        // the first test PrivateConversation takes this path.
        if (shadowOf(screen).peekNextStartedActivity() == null || shadowOf(screen).peekNextStartedActivity().getComponent() == null)
            return null;
        return next(screen);
    }

    private void save(Activity settings) {
        settings.findViewById(R.id.btn_save).performClick();
        idle();
        // The settings screen must finish on save; the editor is then paused and resumed as on
        // return from that screen, and idle runs what that posted.
        assertTrue(settings.isFinishing());
        editor.pause().resume();
        idle();
    }

    private static void select(Spinner spinner, int position) {
        // The listener is also called directly with the adapter's id for that position, so the
        // screen reacts without waiting for a layout pass.
        spinner.setSelection(position);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, spinner.getAdapter().getItemId(position));
    }

    /** The text that the chain editor's row shows for the action. */
    private String preview(int position) {
        ListView list = editor.get().getListView();
        StringBuilder text = new StringBuilder();
        // A null convertView makes the adapter build a new row; collect appends each visible
        // TextView's text followed by '|', depth-first, so a row with "Block" and "Hang up" gives
        // "Block|Hang up|".
        collect(list.getAdapter().getView(position, null, list), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // Only visibility is tested, and groups are still walked when hidden, so a visible
        // TextView inside a hidden group is still collected.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            text.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text);
    }

    /** The chain's item at the position, as stored. */
    private RawActionChainItem item(int position) {
        // Reads all items of this chain sorted by "prio", so position counts in that order; a
        // position past the last item throws IndexOutOfBoundsException.
        return PersistentQueries.findAll(RawActionChainItem.class, null, 0, -1, "prio", "chainId=?", new String[] { Integer.toString(chain.chain._id) }).get(position);
    }

    @Test
    public void chainEditorAddsOrdersOpensAndDeletesActions() throws Exception {
        ActionsChainActivity screen = openEditor(chain);
        // PrivateConversation is added without any settings screen, so it becomes row 0 and Block
        // becomes row 1.
        assertNull(add(ActionType.PrivateConversation));
        ActionSettingsActivity block = add(ActionType.Block);
        select((Spinner) block.findViewById(R.id.sp_call_action), 2);
        save(block);
        ListView rows = awaitRows(screen.getListView(), 2);
        // Int slot 1 holds the block mode chosen by spinner position 2, and the row must show that
        // mode's title.
        int mode = item(1).getInt(1, -1);
        assertTrue(preview(1).contains(screen.getString(CallBlockMode.fromValue(mode).titleResId)));

        screen.findViewById(R.id.btn_add).performClick();
        // Once the chain holds a Block, the add dialog no longer offers Block but still offers
        // Chain; dismissing the dialog keeps it out of the later steps.
        assertFalse(offered(ActionType.Block));
        assertTrue(offered(ActionType.Chain));
        dialog().dismiss();

        // After the move, the stored prio order puts Block first, which item(0) confirms.
        screen.onItemMoved(1, 0);
        assertEquals(ActionType.Block, item(0).actionType);
        tapRow(rows, 0);
        ActionSettingsActivity opened = next(screen);
        // The settings screen opened from a row receives that item's _id as the "item_id" extra.
        assertEquals(item(0)._id, opened.getIntent().getIntExtra("item_id", -1));

        // Deleting row 0 removes Block, which leaves PrivateConversation as the only item.
        screen.onCreateContextMenu(new ContextMenuBuilder(screen), rows, new android.widget.AdapterView.AdapterContextMenuInfo(rows, 0, 0));
        contextItem(screen, rows, 0, R.id.btn_delete);
        awaitRows(rows, 1);
        assertEquals(ActionType.PrivateConversation, item(0).actionType);
    }

    /** Taps a ticked box of the settings. */
    private static void uncheck(Activity settings, int box) {
        // A click toggles the box, so the box has to be ticked beforehand for this to untick it.
        settings.findViewById(box).performClick();
    }

    @Test
    public void eachActionTypesSettingsSaveAndShowInItsPreview() throws Exception {
        ActionChain morning = db.actionChains.createPublicChain();
        ActionChain group = db.actionChains.createPublicChain();
        group.chain.name = "Evening";
        group.chain.save();
        // The chain's first item is a Chain action whose int slot 1 points at morning; the spinner
        // then switches it to the "Evening" group.
        use(ActionType.Chain, 1, morning.chain._id);
        RawNotificationSettings loud = db.notificationSettings.create();
        loud.name = "Loud";
        loud.save();
        RawSmsTemplate busy = db.smsTemplates.create();
        busy.text = "Busy";
        busy.save();
        ActionsChainActivity screen = openEditor(chain);

        tapRow(screen.getListView(), 0);
        ActionSettingsActivity settings = next(screen);
        select((Spinner) settings.findViewById(R.id.sp_items), 1);
        // Going back without pressing save still stores the new selection, as the following
        // assertion on slot 1 requires.
        settings.onBackPressed();
        editor.pause().resume();
        assertEquals(group.chain._id, item(0).getInt(1, -1));
        assertTrue(preview(0).contains("Evening"));

        settings = add(ActionType.Notification);
        select((Spinner) settings.findViewById(R.id.sp_items), 0);
        save(settings);
        // A Notification action keeps the chosen notification settings' id in int slot 3.
        assertEquals(loud._id, item(1).getInt(3, -1));
        assertTrue(preview(1).contains("Loud"));

        settings = add(ActionType.SendSms);
        select((Spinner) settings.findViewById(R.id.sp_items), 0);
        ((EditText) settings.findViewById(R.id.edit_text)).setText("+4930111");
        save(settings);
        // The SendSms preview is built from the entered number and the template text, using
        // send_sms_action_preview_format.
        assertTrue(preview(2).contains(screen.getString(R.string.send_sms_action_preview_format, "+4930111", "Busy")));

        settings = add(ActionType.Vibrate);
        uncheck(settings, R.id.cb_sms);
        SeekBar pulse = (SeekBar) settings.findViewById(R.id.seek_pulse_length);
        // A single DPAD_RIGHT key press moves the pulse seek bar one step, and the stored
        // VibrateConfig in string slot 3 must then read 310.
        pulse.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        save(settings);
        // With the SMS box unticked, int-array slot 1 keeps a single entry, and the preview no
        // longer mentions SMS.
        assertEquals(1, item(3).getIntArray(1, null).length);
        assertEquals(310, new VibrateConfig(item(3).getString(3)).pulseLength);
        assertFalse(preview(3).contains(screen.getString(R.string.sms)));

        settings = add(ActionType.LEDNotification);
        uncheck(settings, R.id.cb_call);
        uncheck(settings, R.id.cb_only_if_blocked);
        save(settings);
        // Everything up to the first '|' is dropped, so "A|B|" leaves "B|"; the rest of the row
        // must be exactly the SMS condition text, which means no call or only-if-blocked text is
        // shown.
        assertEquals(screen.getString(R.string.condition_format, screen.getString(R.string.sms)) + "|", preview(4).substring(preview(4).indexOf('|') + 1));

        settings = add(ActionType.Mute);
        TextView interval = (TextView) settings.findViewById(R.id.mute_call_interval).findViewById(R.id.tv_summary);
        // A new Mute action shows its call interval summary as "10" right away.
        assertEquals(View.VISIBLE, interval.getVisibility());
        assertEquals("10", interval.getText().toString());
        ((MetaCheckBoxPreference) settings.findViewById(R.id.mute_sms)).setChecked(false);
        save(settings);
        // Boolean slot 6 stores the SMS mute flag, which was cleared through the preference.
        assertFalse(item(5).getBoolean(6, true));
        assertTrue(preview(5).contains(screen.getString(R.string.mute_sms, screen.getString(R.string.no))));
        awaitRows(screen.getListView(), 6);
    }

    /** Whether the row's context menu lets the user delete it. */
    private static boolean deletable(Activity screen, ListView rows, int position) {
        // A new menu is built for the row and read from, so no state carries over between calls;
        // findItem returning null would throw here.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, rows, new android.widget.AdapterView.AdapterContextMenuInfo(rows, position, position));
        return menu.findItem(R.id.menu_delete).isEnabled();
    }

    private void use(ActionType type, int slot, int id) {
        // Puts an item of this type into the test's chain with the given id in the int slot, which
        // is how the tests mark a group, notification type or template as in use.
        RawActionChainItem link = new RawActionChainItem();
        link.actionType = type;
        link.setInt(slot, id);
        chain.addItem(DatabaseProvider.getDatabase(), link);
    }

    @Test
    public void actionGroupsAreCreatedRenamedAndKeptWhileInUse() throws Exception {
        ActionsGroupsActivity groups = Robolectric.buildActivity(ActionsGroupsActivity.class, ActionsGroupsActivity.createIntent()).setup().get();
        // Each add opens a name dialog through the started screen; the rows then list "Night"
        // before "Spare".
        for (String name : new String[] { "Night", "Spare" }) {
            clickAction(groups, R.id.btn_add);
            next(groups);
            enter(name, DialogInterface.BUTTON_POSITIVE);
        }
        ListView rows = awaitRows(groups.getListView(), 2);
        ActionChain night = (ActionChain) rows.getAdapter().getItem(0);
        assertEquals("Night", night.chain.name);

        tapRow(rows, 0);
        ActionsChainActivity editor = next(groups);
        clickAction(editor, R.id.btn_rename);
        // The rename goes through the chain editor's action, and the new name is read back from
        // the database.
        enter("Late", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Late", db.actionChains.get(night.chain._id).chain.name);

        // From here the test's chain refers to Night, so Night's row offers no delete while
        // Spare's does.
        use(ActionType.Chain, 1, night.chain._id);
        assertFalse(deletable(groups, rows, 0));
        assertTrue(deletable(groups, rows, 1));
        contextItem(groups, rows, 1, R.id.menu_delete);
        awaitRows(rows, 1);
    }

    @Test
    public void notificationTypesAreAddedEditedAndKeptWhileInUse() throws Exception {
        NotificationTypesActivity types = Robolectric.buildActivity(NotificationTypesActivity.class, NotificationTypesActivity.createIntent()).setup().get();
        clickAction(types, R.id.btn_add);
        // The editor is built from the intent that the list started; pausing it stores the entered
        // name and call title, as the next assertion requires.
        ActivityController<NotificationSettingsActivity> editor = Robolectric.buildActivity(NotificationSettingsActivity.class, shadowOf(types).getNextStartedActivity()).setup();
        enter("Loud", DialogInterface.BUTTON_POSITIVE);
        ((EditText) editor.get().findViewById(R.id.call_title)).setText("Blocked call");
        editor.pause();
        ListView rows = awaitRows(types.getListView(), 1);
        RawNotificationSettings loud = (RawNotificationSettings) rows.getAdapter().getItem(0);
        assertEquals("Blocked call", loud.callTitle);

        tapRow(rows, 0);
        editor = Robolectric.buildActivity(NotificationSettingsActivity.class, shadowOf(types).getNextStartedActivity()).setup();
        assertEquals("Blocked call", ((EditText) editor.get().findViewById(R.id.call_title)).getText().toString());
        ((EditText) editor.get().findViewById(R.id.name)).setText("Silent");
        editor.pause();
        // Renaming on a second edit also takes effect on pause.
        assertEquals("Silent", db.notificationSettings.get(loud._id).name);

        use(ActionType.Notification, 3, loud._id);
        assertFalse(deletable(types, rows, 0));
        // Deleting the only item that refers to it makes the notification type deletable again.
        chain.deleteItemAt(DatabaseProvider.getDatabase(), 0);
        assertTrue(deletable(types, rows, 0));
        contextItem(types, rows, 0, R.id.menu_delete);
        awaitRows(rows, 0);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void smsTemplatesAreWrittenWithMacrosEditedAndKeptWhileInUse() throws Exception {
        SmsTemplatesActivity templates = Robolectric.buildActivity(SmsTemplatesActivity.class, SmsTemplatesActivity.newIntent()).setup().get();
        clickAction(templates, R.id.btn_add);
        AlertDialog input = dialog();
        // the help text keeps its size on a screen denser than the baseline
        TextView help = (TextView) find(shadowOf(input).getView(), TextView.class, templates.getString(R.string.text_template_dialog_text));
        assertEquals(templates.getResources().getDimension(R.dimen.textSizeXSmall), help.getTextSize(), 0.5f);
        EditText text = (EditText) find(shadowOf(input).getView(), EditText.class, null);
        text.setText("Call me at ");
        // The cursor is placed at the end so the macro chosen from popup entry 1 is appended,
        // giving "Call me at $number".
        text.setSelection(text.length());
        find(shadowOf(input).getView(), Button.class, templates.getString(R.string.insert_macro)).performClick();
        choosePopup(1);
        press(DialogInterface.BUTTON_POSITIVE);
        ListView rows = awaitRows(templates.getListView(), 1);
        RawSmsTemplate template = (RawSmsTemplate) rows.getAdapter().getItem(0);
        assertEquals("Call me at $number", template.text);

        tapRow(rows, 0);
        // Tapping the row opens the edit dialog, and the new text is stored under the same _id.
        enter("Busy", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Busy", BlacklistDb.getInstance().smsTemplates.get(template._id).text);

        // A SendSms action keeps the template id in int slot 4, which blocks deletion until that
        // item is removed.
        use(ActionType.SendSms, 4, template._id);
        assertFalse(deletable(templates, rows, 0));
        chain.deleteItemAt(DatabaseProvider.getDatabase(), 0);
        contextItem(templates, rows, 0, R.id.menu_delete);
        awaitRows(rows, 0);
    }
}
