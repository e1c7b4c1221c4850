/*
 * Shows the entries of one blacklist list and lets the user add, import, edit, delete and act on
 * them. onCreate reads the list and profile ids from the intent built by createIntent, then
 * loadEntries fetches the EntryList off the UI thread, builds the adapter and attaches it on the
 * UI thread. Additions come back through onActivityResult from the contact picker and the file
 * picker, and addEntry or the import routines save them to the database at once. Changes set the
 * dirty flag, and onPause turns it into a single "config_changed" action for PhoneManager's
 * service. entryList and adapter stay null until loadEntries has run.
 */
package fennevio.apps.blacklist.ui;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.Entry;
import fennevio.apps.blacklist.cache.EntryList;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.EntryType;
import fennevio.apps.blacklist.phone.PhoneManager;
import fennevio.apps.blacklist.ui.base.DialogHelper;
import fennevio.apps.blacklist.ui.base.PasswordListActivity;
import fennevio.apps.blacklist.ui.base.ViewHolders;
import fennevio.apps.blacklist.ui.renderers.EntryRenderer;
import fennevio.apps.blacklist.utils.LogUtils;
import fennevio.apps.blacklist.utils.NumberEntry;
import fennevio.apps.blacklist.utils.NumberParser;
import fennevio.apps.blacklist.utils.NumberUtils2;
import tiny.lib.phone.contacts.NumberUtils;

import java.util.List;

import tiny.lib.log.AppLog;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.annotations.InjectView;
import tiny.lib.misc.app.ItemListAdapter;
import tiny.lib.misc.app.DialogUtils;
import tiny.lib.misc.io.LineReader;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.misc.utils.ThreadUtils;
import tiny.lib.ui.widget.TooltipView;

/**
 * Binds the generic list layout, from which tooltipView is injected by id. The activity is also
 * the renderer's item listener, so the buttons on each row call onItemButtonClick.
 */
@InjectLayout(value = "R.layout.generic_list_activity")
public class EntriesListActivity extends PasswordListActivity implements ViewHolders.ItemClickListener<Entry> {
    /**
     * Intent extra keys written by createIntent and read in onCreate; a missing extra reads back
     * as -1.
     */
    private static final String EXTRA_LIST_ID = "list_id";
    private static final String EXTRA_PROFILE_ID = "profile_id";

    /**
     * The caller supplies the list to show and the profile it belongs to. The profile id is later
     * passed to QuickAddActivity when a single number is added.
     */
    public static Intent createIntent(Context context, int listId, int profileId) {
        final Intent intent = new Intent(context, BackgroundExecutor.resolveClass(EntriesListActivity.class));
        intent.putExtra(EXTRA_LIST_ID, listId);
        intent.putExtra(EXTRA_PROFILE_ID, profileId);
        return intent;
    }

    @InjectView(value = "R.id.tooltip_popup_view")
    TooltipView tooltipView;

    /**
     * listId selects the list in BlacklistDb; a value of -1 makes onCreate skip loading.
     */
    private int listId, profileId;
    /**
     * Set by loadEntries and set again by importFpf. deleteEntry works through it.
     */
    private EntryList entryList;
    /**
     * Built on a background thread in loadEntries and null until then, which is why onResume
     * checks it.
     */
    private ItemListAdapter<Entry> adapter;
    /**
     * Set by adds, imports, deletes and opening the editor. onPause clears it and sends one
     * notification, so many edits in one visit produce a single config change.
     */
    private boolean dirty;

    EntryRenderer renderer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The renderer has to exist before loadEntries hands it to the adapter. Registering this
        // activity routes row button clicks to onItemButtonClick.
        renderer = new EntryRenderer();
        renderer.setViewHolderListener(this);

        getActionBarView().setMenu(R.menu.menu_entries);
        getActionBarView().setTitle(R.string.edit_list);

        // The tooltip is anchored to the add button's view in the action bar and appears only
        // while tooltips are enabled in AppSettings.
        if (AppSettings.isTooltipsEnabled())
            tooltipView.show(R.string.tooltip_entries_activity_add,
                    getActionBarView().findItemView(R.id.btn_add), TooltipView.Direction.UpRight);

        // A long press on a row opens the menu built in onCreateContextMenu.
        getListView().setOnCreateContextMenuListener(this);

        if (getIntent() != null) {
            listId = getIntent().getIntExtra(EXTRA_LIST_ID, -1);
            profileId = getIntent().getIntExtra(EXTRA_PROFILE_ID, -1);
        }

        // With no list id, nothing loads and adapter stays null.
        if (listId != -1) {
            loadEntries();
        }
    }

    @Override
    protected void onStop() {
        // The renderer is released on stop. onResume reaches it again through the adapter and
        // calls refresh.
        renderer.release();
        super.onStop();
    }

    @Override
    protected void onPause() {
        // The flag is cleared before sending, so a later pause with no new edits sends nothing.
        if (dirty) {
            dirty = false;
            startService(PhoneManager.createActionIntent("config_changed"));
        }
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 65298 is the request code onActionItemClick uses for ContactsPickerActivity. The result
        // carries parallel arrays of picked numbers and type codes, and an empty array is passed
        // on as null.
        if (requestCode == 65298 && resultCode == RESULT_OK) {
            final String[] pickedNumbers = data.getStringArrayExtra("picked_entries");
            final int[] pickedTypes = data.getIntArrayExtra("picked_types");

            addPickedEntries((pickedNumbers != null && pickedNumbers.length > 0)
                    ? pickedNumbers
                    : null, (pickedTypes != null && pickedTypes.length > 0)
                    ? pickedTypes
                    : null);
        }

        // 65300 is the file picker. A file Uri is read by its path, a content Uri by its whole
        // text, which LineReader opens through the content resolver.
        if (requestCode == 65300 && resultCode == RESULT_OK && data != null) {
            final String filePath = ContentResolver.SCHEME_CONTENT.equals(data.getData().getScheme())
                    ? data.getData().toString() : data.getData().getPath();
            if (!StringUtils.isEmpty(filePath))
                importFile(filePath);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves pickedNumbers[i] with type pickedTypes[i] for each i. Both arrays must be non-null and
     * non-empty, and pickedTypes must be at least as long as pickedNumbers. If either is null,
     * nothing is saved, but the adapter refresh is still posted and dirty is still set.
     */
    private void addPickedEntries(String[] pickedNumbers, int[] pickedTypes) {
        if (pickedTypes != null && pickedNumbers != null && pickedNumbers.length > 0 && pickedTypes.length > 0) {
            for (int i = 0; i < pickedNumbers.length; i++) {
                addEntry(pickedNumbers[i], pickedTypes[i]);
            }
        }

        BackgroundExecutor.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
        dirty = true;
    }

    /**
     * Creates and saves one entry in list listId and maps the picker's type code to an EntryType.
     * Code 1 (group) stores the given text as both name and number. Codes 2 to 6 and 10 to 13 are
     * category entries whose number and name are a localized label; the number argument is ignored
     * for them. Any other code, including 0 from the file import, treats the text as a number or
     * pattern. Each entry is saved at once, so callers only need to refresh the adapter.
     */
    private void addEntry(String number, int type) {
        // The list is fetched from BlacklistDb, not from the entryList field, so adding does not
        // depend on loadEntries having finished.
        final Entry entry = BlacklistDb.getInstance().entryLists.get(listId).create();
        switch (type) {
            case 1:
                entry.entry.type = EntryType.Group;
                entry.entry.name = number;
                entry.entry.number = number;
                break;

            case 2:
                entry.entry.type = EntryType.InPeoples;
                entry.entry.number = getString(R.string.in_peoples);
                entry.entry.name = entry.entry.number;
                break;

            case 3:
                entry.entry.type = EntryType.NotInPeoples;
                entry.entry.number = getString(R.string.not_in_peoples);
                entry.entry.name = entry.entry.number;
                break;

            case 4:
                entry.entry.type = EntryType.Unknown;
                entry.entry.number = getString(R.string.unknown_numbers);
                entry.entry.name = entry.entry.number;
                break;

            case 5:
                entry.entry.type = EntryType.Restricted;
                entry.entry.number = getString(R.string.restricted_numbers);
                entry.entry.name = entry.entry.number;
                break;

            case 6:
                entry.entry.type = EntryType.Everyone;
                entry.entry.number = getString(R.string.everyone);
                entry.entry.name = entry.entry.number;
                break;

            case 10:
                entry.entry.type = EntryType.NumberLike;
                entry.entry.number = getString(R.string.numberlike_number);
                entry.entry.name = entry.entry.number;
                break;

            case 11:
                entry.entry.type = EntryType.InCallLogIncoming;
                entry.entry.number = getString(R.string.in_call_log_incoming);
                entry.entry.name = entry.entry.number;
                break;

            case 12:
                entry.entry.type = EntryType.InCallLogOutgoing;
                entry.entry.number = getString(R.string.in_call_log_outgoing);
                entry.entry.name = entry.entry.number;
                break;

            case 13:
                entry.entry.type = EntryType.InCallLogMissed;
                entry.entry.number = getString(R.string.in_call_log_missed);
                entry.entry.name = entry.entry.number;
                break;

            // Text containing '*' or '?' is stored as typed, as a Wildcard entry; for example
            // "+7495*" is never normalized. Any other text becomes a Number entry with a generated
            // name.
            default:
                entry.entry.number = number;

                if (number.contains("*") || number.contains("?")) {
                    entry.entry.type = EntryType.Wildcard;
                } else {
                    entry.entry.type = EntryType.Number;
                    entry.entry.isGenName = true;

                    // The lookup uses the number as given, before normalization. When it finds a
                    // match, the matched NumberEntry's number field becomes this entry's name.
                    NumberEntry numberEntry = NumberUtils2.findEntry(number);

                    // Normalization changes only the stored number, never the lookup above.
                    if (AppSettings.isNormalizeNumbers())
                        entry.entry.number = NumberUtils.normalize(entry.entry.number);

                    if (numberEntry != null) {
                        entry.entry.name = numberEntry.number;
                    }
                }
                break;
        }
        entry.entry.save();
        dirty = true;
    }

    @Override
    public void onActionItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.btn_add_number: {
                // Request code 65297 has no branch in onActivityResult. The list picks up the new
                // entry through the refresh in onResume.
                startActivityForResult(QuickAddActivity.createProfileListIntent(this, profileId, listId), 65297);
                break;
            }

            case R.id.btn_add_numbers: {
                // The contact picker opens with its boolean flag set to true. Its result comes
                // back under 65298.
                startActivityForResult(ContactsPickerActivity.createIntent(this, true), 65298);
                break;
            }

            case R.id.btn_import_from_file: {
                launchFilePicker();
            }
            // falls through to the base handler

            default:
                super.onActionItemClick(item);
        }
    }

    /**
     * Runs the import behind a progress dialog through DialogUtils.runWithProgress. doInBackground
     * chooses the parser by file extension and onFinished reattaches the adapter. A path ending in
     * ".fpf", in any letter case, goes to importFpf; every other path goes to importLines.
     */
    private void importFile(final String path) {
        DialogUtils.runWithProgress(0, R.string.msg_importing_data, true, new DialogUtils.Callback() {

            @Override
            public void doInBackground(DialogUtils.Holder task) {

                if (!StringUtils.isEmpty(path)) {
                    if (path.toLowerCase().endsWith(".fpf")) {
                        importFpf();
                    } else {
                        importLines();
                    }
                }
            }

            // Reads the numbers with NumberParser.readNumbers and saves each one through addEntry
            // with type 0, so wildcard detection and optional normalization apply. An exception
            // stops the import at that point and is logged rather than rethrown, so entries saved
            // before it remain.
            private void importLines() {
                try {
                    List<String> toImport = NumberParser.readNumbers(path);
                    if (toImport != null && toImport.size() > 0) {
                        for (String number : toImport) {
                            addEntry(number, 0);
                        }
                    }
                } catch (Exception e) {
                    AppLog.error("ImportData failed", e);
                }
            }

            // Each decoded line gives a number and an optional name. Entries are saved directly,
            // so they skip the normalization and wildcard detection of addEntry.
            private void importFpf() {

                // try-with-resources closes the reader even when reading or saving throws.
                try (LineReader lineReader = LineReader.open(path)) {

                    // The list is looked up again and stored in the field, so later deletes act on
                    // this same object.
                    entryList = BlacklistDb.getInstance().entryLists.get(listId);
                    if (entryList != null) {
                        String line;
                        while ((line = lineReader.readLine()) != null) {
                            String[] split = NumberParser.splitDecoded(line);
                            // Lines that split to null or to nothing are skipped. A single field
                            // gives a Number entry with a generated name. A second field becomes
                            // the name and clears isGenName; for example, the fields "123" and
                            // "Office" give number 123 with the name Office.
                            if (split != null && split.length > 0) {
                                Entry entry = entryList.create();
                                entry.entry.type = EntryType.Number;
                                entry.entry.number = split[0];
                                entry.entry.isGenName = true;
                                if (split.length > 1) {
                                    entry.entry.name = split[1];
                                    entry.entry.isGenName = false;
                                }

                                entry.entry.save();
                                dirty = true;
                            }
                        }
                    }

                } catch (Exception e) {
                    AppLog.error("ImportData failed", e);
                }

            }

            @Override
            public void onFinished(DialogUtils.Holder task, boolean success) {
                // Detaching and then reattaching the adapter makes the list rebuild every row.
                // When success is false, the adapter is not reattached.
                getListView().setAdapter(null);
                if (success) {
                    Toast.makeText(EntriesListActivity.this, R.string.msg_import_complete, Toast.LENGTH_SHORT).show();
                    getListView().setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }

        }, 0, false);
    }

    private void launchFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("file/*");
        startActivityForResult(Intent.createChooser(intent, "Select a file"), 65300);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.menu_entry, menu);

        if (menuInfo != null && menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo info = AdapterView.AdapterContextMenuInfo.class.cast(menuInfo);
            Entry entry = adapter.getItem(info.position);

            if (!EntryType.Number.equals(entry.entry.type)) {
                menu.findItem(R.id.menu_clear_from_logs).setEnabled(false);
            }

            if (!NumberUtils.isPhoneNumber(entry.entry.number)) {
                menu.findItem(R.id.menu_log_call).setEnabled(false);
                menu.findItem(R.id.menu_log_sms).setEnabled(false);
            }

            if (entry.entry.type != EntryType.Number) {
                menu.findItem(R.id.menu_test_number).setEnabled(false);
            }

        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item != null && item.getMenuInfo() != null && item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo info = AdapterView.AdapterContextMenuInfo.class.cast(item.getMenuInfo());

            switch (item.getItemId()) {
                case R.id.menu_delete: {
                    deleteEntry(adapter.getItem(info.position));
                    break;
                }

                case R.id.menu_rename: {
                    renameEntry(adapter.getItem(info.position));
                    break;
                }

                case R.id.menu_clear_from_logs: {
                    clearLogs(adapter.getItem(info.position));
                    break;
                }

                case R.id.menu_log_call: {
                    NumberUtils2.logCall(adapter.getItem(info.position).entry.number);
                    break;
                }

                case R.id.menu_log_sms: {
                    NumberUtils2.logSms(adapter.getItem(info.position).entry.number);
                    break;
                }

                case R.id.menu_test_number: {
                    startActivity(NumberTestActivity.createIntentWithNumber(adapter.getItem(info.position).entry.number));
                    break;
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Clears the call log and SMS log for a Number entry on a background thread while a progress
     * dialog is shown. If no NumberEntry matches, one is built from null and the raw number so the
     * log routines still receive one. The dismiss is posted whether or not clearing threw. For any
     * other entry type, the dialog is simply shown and then dismissed.
     */
    private void clearLogs(final Entry entry) {
        if (entry != null) {
            final ProgressDialog dialog = DialogHelper.createProgressDialog(0, R.string.msg_clearing_logs, true, false);
            dialog.show();

            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (entry.entry.type == EntryType.Number) {
                            NumberEntry numberEntry = NumberUtils2.findEntry(entry.entry.number);
                            if (numberEntry == null)
                                numberEntry = new NumberEntry(null, entry.entry.number);
                            LogUtils.clearCallLog(numberEntry, entry.entry.number, true);
                            LogUtils.clearSmsLog(numberEntry, entry.entry.number, true);
                        }
                    } catch (Exception e) {
                        AppLog.warn("pushToLogs failed", e);
                    }
                    BackgroundExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                dialog.dismiss();
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Deletes through entryList and refreshes the adapter. entryList must already be set by
     * loadEntries or importFpf.
     */
    private void deleteEntry(Entry entry) {
        entryList.delete(entry);
        adapter.notifyDataSetChanged();
        dirty = true;
    }

    /**
     * Opens QuickAddActivity for this entry's id under request code 65299. Because no result is
     * checked, dirty is set as soon as the editor opens.
     */
    private void renameEntry(Entry entry) {
        final Intent intent = QuickAddActivity.createEntryIntent(this, entry.entry._id);
        startActivityForResult(intent, 65299);
        dirty = true;
    }

    @Override
    protected void onResume() {
        // Refreshes the renderer and rows after returning from the editor or the quick-add screen,
        // because onActivityResult does not reload for those request codes.
        super.onResume();
        if (adapter != null) {
            ((EntryRenderer) adapter.getRenderer()).refresh();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The database read and the adapter build run off the UI thread. Only the subtitle and
     * attaching the adapter run on the UI thread. If no list has this id, nothing is shown.
     */
    private void loadEntries() {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                entryList = BlacklistDb.getInstance().entryLists.get(listId);
                if (entryList != null) {
                    adapter = new ItemListAdapter<Entry>(EntriesListActivity.this, entryList.getAll(), 1, renderer);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getActionBarView().setSubTitle(entryList.list.name);
                            getListView().setAdapter(adapter);
                        }
                    });

                }
            }
        });
    }

    @Override
    public void onItemButtonClick(View view, Entry item) {
        // Only the btn_advanced1 row button is handled; it opens the editor just as tapping the
        // row does.
        switch (view.getId()) {

            case R.id.btn_advanced1: {
                renameEntry(item);
                break;
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        renameEntry(adapter.getItem(position));
    }
}
