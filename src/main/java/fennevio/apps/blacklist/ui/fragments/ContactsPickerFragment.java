/*
 * Shows pickable items in one of four modes, lets the user check them, and hands the checked ones
 * back to ContactsPickerActivity. readArguments runs from onViewCreated, sets singleChoice and
 * pickerType, and builds one adapter. Every later step goes through getCurrentAdapter, which
 * chooses that adapter by pickerType: search filtering, taps, the add-button title, select-all and
 * the result bundle. In single choice mode a tap checks one item and finishes at once; in multi
 * choice mode finishWithResult is called from outside. The contact-phones cursor of mode 1 stays
 * open until onDestroyView closes it.
 */
package fennevio.apps.blacklist.ui.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.db.raw.EntryType;
import fennevio.apps.blacklist.ui.ContactsPickerActivity;
import fennevio.apps.blacklist.ui.renderers.ContactRenderer;
import fennevio.apps.blacklist.ui.renderers.LogEntryRenderer;
import fennevio.apps.blacklist.utils.GroupEntry;
import fennevio.apps.blacklist.utils.HistoryEntry;
import fennevio.apps.blacklist.utils.LogUtils;
import fennevio.apps.blacklist.utils.NumberEntry;
import fennevio.apps.blacklist.utils.NumberUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import tiny.lib.log.AppLog;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.annotations.InjectView;
import tiny.lib.misc.app.CursorItemAdapter;
import tiny.lib.misc.app.ExListFragment;
import tiny.lib.misc.app.ItemListAdapter;
import tiny.lib.misc.app.RenderContext;
import tiny.lib.misc.utils.ThreadUtils;

@InjectLayout(resId = R.layout.log_fragment)
public class ContactsPickerFragment extends ExListFragment implements TextWatcher
{
    /**
     * Set in onViewCreated before readArguments, because every show method posts through
     * activity.runOnUiThread and button text and results go back through it.
     */
    private ContactsPickerActivity activity;

    /**
     * True only when the "multi_choice" argument is false, so a missing argument means multi
     * choice.
     */
    private boolean                singleChoice;
    /**
     * Written by the background pass in updateTitle and read by toggleSelectAll to choose between
     * checking all and clearing, so it reflects the last finished pass.
     */
    private boolean                allSelected;

    /**
     * Backs peopleAdapter only; showContactGroups uses its own local cursor of the same name,
     * which this field does not hold.
     */
    private Cursor                             cursor;
    private CursorItemAdapter<NumberEntry>     peopleAdapter;
    private ItemListAdapter<NumberEntry>       typesAdapter;
    private ItemListAdapter<HistoryEntry>      logsAdapter;
    private ItemListAdapter<NumberEntry>       contactGroupsAdapter;
    /**
     * Assigned only when the log adapter is first built.
     */
    private LogEntryRenderer                   renderer;

    /**
     * Stays 0 when no arguments arrive, and getCurrentAdapter then returns null for every call.
     */
    private int pickerType;

    @InjectView(resId = R.id.ed_search_text)
    private EditText searchText;

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // searchText is attached only after readArguments, so a text change always finds the
        // adapter that readArguments built.
        if (getActivity() != null || (getView() != null)) {
            activity = (ContactsPickerActivity) getActivity();
            readArguments(getArguments());
            searchText.addTextChangedListener(this);
        }
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
    {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
    {
    }

    @Override
    public void afterTextChanged(final Editable s)
    {
        // Filter.filter runs asynchronously, so the title with its checked count is refreshed from
        // the listener once results are in.
        if ((searchText.getText() != null) && ((getCurrentAdapter() != null))) {
            getCurrentAdapter().getFilter().filter(searchText.getText().toString(), new Filter.FilterListener() {
                @Override
                public void onFilterComplete(final int count)
                {
                    updateTitle();
                }
            });
        }

        // This refresh runs right away, before the filter has finished.
        if (getCurrentAdapter() != null) {
            getCurrentAdapter().notifyDataSetChanged();
        }
    }


    @Override
    public void onDestroyView()
    {
        if (cursor != null) {
            cursor.close();
        }

        super.onDestroyView();
    }

    public CharSequence getSearchText()
    {
        // Only mode 1 makes the search box visible in this class, so the other modes normally get
        // null here.
        return searchText.getVisibility() == View.VISIBLE ? searchText.getText() : null;
    }

    public void filterBy(final String str)
    {
        // setText also fires afterTextChanged, which starts its own filter pass; this second pass
        // adds the UI-thread refresh. An adapter must exist, so pickerType has to be 1 to 4.
        searchText.setText(str);
        getCurrentAdapter().getFilter().filter(str, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(final int count)
            {
                // The title and list refresh are posted to the activity's UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        updateTitle();
                        if (getCurrentAdapter() != null) {
                            getCurrentAdapter().notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }


    private void readArguments(final Bundle args)
    {
        if (args != null) {
            // The flag is inverted, and the default true means an absent key gives multi choice.
            singleChoice = !args.getBoolean("multi_choice", true);
            // Codes: 1 contact numbers with search, 2 contact groups, 3 call and SMS logs, 4 fixed
            // entry types. Any other value shows nothing, and getCurrentAdapter then returns null.
            pickerType = args.getInt("picker_type", -1);

            switch (pickerType) {
            case 1:
                // Only this mode shows the search box, and it is made visible before the people
                // adapter is shown.
                searchText.setVisibility(View.VISIBLE);
                showPeople();
                break;
            case 2:
                showContactGroups();
                break;
            case 3:
                showLogs();
                break;
            case 4:
                showTypes();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Built once and reused: nine fixed entries that differ only by EntryType, with empty strings
     * and 0 for the other fields. getResultBundle turns each EntryType back into its code.
     */
    private void showTypes()
    {
        if (typesAdapter == null) {
            final ArrayList<NumberEntry> types = new ArrayList<NumberEntry>();
            types.add(new NumberEntry("", "", "", 0, EntryType.Everyone));
            types.add(new NumberEntry("", "", "", 0, EntryType.InPeoples));
            types.add(new NumberEntry("", "", "", 0, EntryType.NotInPeoples));
            types.add(new NumberEntry("", "", "", 0, EntryType.Restricted));
            types.add(new NumberEntry("", "", "", 0, EntryType.Unknown));
            types.add(new NumberEntry("", "", "", 0, EntryType.NumberLike));
            types.add(new NumberEntry("", "", "", 0, EntryType.InCallLogIncoming));
            types.add(new NumberEntry("", "", "", 0, EntryType.InCallLogOutgoing));
            types.add(new NumberEntry("", "", "", 0, EntryType.InCallLogMissed));
            typesAdapter = new ItemListAdapter<NumberEntry>(activity, types, getListMode(), new ContactRenderer());
        }

        // Showing is posted to the UI thread, so the build above may run on any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                showAdapter(typesAdapter);
            }
        });
    }

    private void showLogs()
    {
        // Built once: call log and SMS log entries go into one list, which is sorted with
        // NumberUtils2.Comparators.byName before it becomes the adapter.
        if (logsAdapter == null) {
            renderer = new LogEntryRenderer();
            ArrayList<HistoryEntry> logs = new ArrayList<HistoryEntry>();
            LogUtils.fillCallLog(logs);
            LogUtils.fillSmsLog(logs);
            Collections.sort(logs, NumberUtils2.Comparators.byName);
            logsAdapter = new ItemListAdapter<HistoryEntry>(activity, logs, getListMode(), renderer);
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                showAdapter(logsAdapter);
            }
        });
    }

    /**
     * Built once. Group rows are merged by system_id, or by title when system_id is null. Each
     * row's summ_count is added to the first entry's groupId. Example: rows (A, 3), (A, 2) and a
     * title-only row "Friends" with 4 give two entries, A with 5 and Friends with 4.
     */
    private void showContactGroups()
    {
        if (contactGroupsAdapter == null) {
            final ArrayList<NumberEntry> groups = new ArrayList<NumberEntry>();

            final HashMap<String, GroupEntry> systems = new HashMap<String, GroupEntry>();

            Cursor cursor = NumberUtils2.queryGroups();
            String systemId;
            int count;
            GroupEntry entry;

            if ((cursor != null) && cursor.moveToFirst()) {
                do {
                    // A row whose column lookup or read throws is logged and skipped, and the loop
                    // goes on to the next row.
                    try {
                        systemId = cursor.getString(cursor.getColumnIndexOrThrow("system_id"));

                        if (systemId == null) {
                            systemId = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                        }

                        count = cursor.getInt(cursor.getColumnIndexOrThrow("summ_count"));

                        if (systems.containsKey(systemId)) {
                            entry = systems.get(systemId);
                            entry.groupId += count;
                        } else {
                            systems.put(systemId, new GroupEntry(systemId, count));
                        }
                    } catch (Exception e) {
                        AppLog.error("Error getting contact", e);
                    }
                } while (cursor.moveToNext());
            }

            // The local cursor is closed here because the adapter gets the copied list;
            // onDestroyView only closes the field.
            if (cursor != null) {
                cursor.close();
            }

            groups.addAll(systems.values());
            // GroupEntry values go into a NumberEntry list, so the comparator casts to NumberEntry
            // and sorts ascending by the number field.
            Collections.sort(groups, new Comparator() {
                @Override
                public int compare(final Object object, final Object object1)
                {
                    return compareEntries((NumberEntry) object, (NumberEntry) object1);
                }

                public int compareEntries(final NumberEntry e1, final NumberEntry e2)
                {
                    return e1.number.compareTo(e2.number);
                }
            });
            contactGroupsAdapter = new ItemListAdapter<NumberEntry>(activity, groups, getListMode(), new ContactRenderer());
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                showAdapter(contactGroupsAdapter);
            }
        });
    }

    /**
     * Choice mode handed to the adapters.
     */
    private int getListMode()
    {
        // The value is read when an adapter is constructed, so singleChoice must be set before any
        // show method runs; readArguments keeps that order. Single choice passes 1 and multi
        // choice passes 5.
        return singleChoice ? 1 : 5;
    }

    private void showPeople()
    {
        // Not cached: each call queries the contact phones again and stores the new cursor in the
        // field, so onDestroyView can close it. The adapter reads from this live cursor.
        cursor = NumberUtils2.queryContactPhones();
        peopleAdapter = new CursorItemAdapter<NumberEntry>(activity, cursor, getListMode(), new ContactRenderer());

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                showAdapter(peopleAdapter);
            }
        });
    }

    private void showAdapter(final BaseAdapter adapter)
    {
        // The adapter is attached first and then told to redraw, so the list shows its current
        // data.
        setListAdapter(adapter);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id)
    {
        // Taps act only by position; the row id is ignored.
        toggleItem(position);
    }

    private RenderContext getCurrentAdapter()
    {
        // Returns null for an unknown pickerType, or when that mode's adapter is not built yet.
        // Callers check for null before use, except filterBy and toggleSelectAll.
        switch (pickerType) {
        case 1:
            return peopleAdapter;
        case 2:
            return contactGroupsAdapter;
        case 3:
            return logsAdapter;
        case 4:
            return typesAdapter;
        default:
            return null;
        }
    }

    /**
     * Builds the result bundle holding the picked types and the picked entries.
     */
    public Bundle getResultBundle()
    {
        // No adapter means no result, and the caller gets null.
        if (getCurrentAdapter() == null) {
            return null;
        }

        final Bundle bundle = new Bundle();

        int idx = 0;
        // Both arrays are sized to the checked count and share idx, so picked_types[i] always
        // describes picked_entries[i].
        int[] pickedTypes = new int[getCurrentAdapter().getCheckedCount()];
        String[] pickedEntries = new String[getCurrentAdapter().getCheckedCount()];

        for (Object entry : getCurrentAdapter().getCheckedItems()) {
            // GroupEntry is tested first because it is also a NumberEntry. Groups save the Group
            // code with their number, and every other item saves its type code with its
            // displayName.
            if (entry instanceof GroupEntry) {
                pickedTypes[idx] = EntryType.Group.code;
                pickedEntries[idx++] = ((GroupEntry) entry).number;
            } else {
                switch (((NumberEntry) entry).type) {
                case NotInPeoples:
                    pickedTypes[idx] = EntryType.NotInPeoples.code;
                    break;
                case InPeoples:
                    pickedTypes[idx] = EntryType.InPeoples.code;
                    break;
                case Restricted:
                    pickedTypes[idx] = EntryType.Restricted.code;
                    break;
                case Unknown:
                    pickedTypes[idx] = EntryType.Unknown.code;
                    break;
                case NumberLike:
                    pickedTypes[idx] = EntryType.NumberLike.code;
                    break;
                case InCallLogIncoming:
                    pickedTypes[idx] = EntryType.InCallLogIncoming.code;
                    break;
                case InCallLogOutgoing:
                    pickedTypes[idx] = EntryType.InCallLogOutgoing.code;
                    break;
                case InCallLogMissed:
                    pickedTypes[idx] = EntryType.InCallLogMissed.code;
                    break;
                case Everyone:
                    pickedTypes[idx] = EntryType.Everyone.code;
                    break;
                default:
                    // Types not listed above, such as those of log or contact items, are saved as
                    // 0.
                    pickedTypes[idx] = 0;
                    break;
                }

                pickedEntries[idx++] = ((NumberEntry) entry).displayName;
            }
        }

        bundle.putIntArray("picked_types", pickedTypes);
        bundle.putStringArray("picked_entries", pickedEntries);

        return bundle;
    }

    /**
     * Toggles selection of the item at the given position; in single choice mode finishes right away
     */
    private void toggleItem(final int pos)
    {
        if (getCurrentAdapter() != null) {
            // The list is cleared before toggling, so exactly the tapped item is checked. The
            // result is then sent without waiting for a confirm button.
            if (singleChoice) {
                getCurrentAdapter().clearChecked();
                getCurrentAdapter().toggleChecked(pos);
                updateTitle();
                finishWithResult();
            } else {
                getCurrentAdapter().toggleChecked(pos);
                updateTitle();
            }
        }
    }

    public void finishWithResult()
    {
        // With nothing checked this does nothing, and the activity stays open.
        if (getCurrentAdapter() != null && getCurrentAdapter().getCheckedCount() > 0) {
            // The bundle is built off the calling thread. The activity is then finished through
            // BackgroundExecutor.post.
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run()
                {
                    final Intent intent = new Intent();
                    // getResultBundle reads the checked items from this background thread.
                    intent.putExtras(getResultBundle());

                    BackgroundExecutor.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            // The activity is finished with the intent that carries the
                            // picked_types and picked_entries arrays.
                            activity.finishWithResult(intent);
                        }
                    });
                }
            });
        }
    }


    public void clearSelection()
    {
        if (getCurrentAdapter() != null) {
            // Only the checks are cleared; the title and select-all text are not refreshed here.
            getCurrentAdapter().clearChecked();
        }
    }

    public void updateTitle()
    {
        if (getCurrentAdapter() != null) {
            // With 3 checked items the button shows the add string, a line break and "(3)"; with
            // none it shows only the add string.
            activity.setAddButtonText(
                    getCurrentAdapter().getCheckedCount() > 0 ? getString(R.string.add) + "\n" + "(" + getCurrentAdapter().getCheckedCount() + ")" : getString(R.string.add));

            // The all-selected scan runs off the calling thread. It is true only if every item
            // from getItems is checked, so an empty list counts as all selected. The result goes
            // to the activity through BackgroundExecutor.post.
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run()
                {
                    boolean selected = true;
                    for (Object obj : getCurrentAdapter().getItems()) {
                        if (!getCurrentAdapter().isChecked(obj)) {
                            selected = false;
                            break;
                        }
                    }

                    allSelected = selected;

                    BackgroundExecutor.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            activity.updateSelectAllText(allSelected);
                        }
                    });
                }
            });
        }
    }

    public void toggleSelectAll()
    {
        // Uses the allSelected value from the last finished updateTitle pass. It checks everything
        // unless all items were already checked, in which case it clears, and then it refreshes
        // the title and flag.
        if (!allSelected) {
            getCurrentAdapter().checkAll();
        } else {
            getCurrentAdapter().clearChecked();
        }
        updateTitle();
    }
}
