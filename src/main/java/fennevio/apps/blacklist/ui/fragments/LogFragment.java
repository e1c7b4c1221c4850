/*
 * Shows stored log rows with one row per group key. Rows are narrowed by the call and SMS bits of
 * AppSettings.getLogFilter(), and also by reasonList when a "list_name" argument is given.
 * loadItems works on a background thread. A grouped query counts the groups, a second query reads
 * every row ordered by key and date, and LazyGroupingCollection folds those rows into group items.
 * The items are then copied, sorted newest first and flagged if unread rows exist, and the adapter
 * plus saved scroll position are posted through BackgroundExecutor. Menu actions, RawLogItem
 * observer events and LogActivity refresh calls all lead back to loadItems.
 */
package fennevio.apps.blacklist.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.db.raw.RawLogItem;
import fennevio.apps.blacklist.db.raw.RawItemType;
import fennevio.apps.blacklist.ui.LogActivity;
import fennevio.apps.blacklist.ui.LogGroupActivity;
import fennevio.apps.blacklist.ui.NumberTestActivity;
import fennevio.apps.blacklist.ui.QuickAddActivity;
import fennevio.apps.blacklist.ui.base.DialogHelper;
import fennevio.apps.blacklist.ui.renderers.LogItemRenderer;
import fennevio.apps.blacklist.utils.CallLogHelper;
import fennevio.apps.blacklist.utils.LazyGroupingCollection;
import fennevio.apps.blacklist.utils.LogUtils;
import fennevio.apps.blacklist.utils.NumberEntry;
import fennevio.apps.blacklist.utils.NumberUtils2;
import fennevio.apps.blacklist.utils.SelectionBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tiny.lib.log.AppLog;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.app.ExListFragment;
import tiny.lib.misc.app.ItemListAdapter;
import tiny.lib.misc.app.DialogUtils;
import tiny.lib.misc.menu.ListMenu;
import tiny.lib.misc.utils.EntityObservable;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.misc.utils.ThreadUtils;
import tiny.lib.sorm.CursorCollection;
import tiny.lib.sorm.DatabaseProvider;
import tiny.lib.sorm.PersistentQueries;
import tiny.lib.phone.contacts.NumberUtils;

/**
 * Serves as the host's refresh target, the listener for its own menu dialogs and an observer of
 * RawLogItem changes, so one instance receives all three kinds of callback.
 */
@InjectLayout(value = "R.layout.log_fragment")
public class LogFragment extends ExListFragment implements LogActivity.Refreshable, DialogUtils.OnItemSelectedListener<RawLogItem>, EntityObservable.Observer<RawLogItem> {

    private CallLogHelper helper;
    private ItemListAdapter<RawLogItem> adapter;
    /**
     * Holds the open rows cursor of the latest load. It is closed when the next load replaces it
     * or in onDestroyView, and reopened in onAttach if still set.
     */
    private CursorCollection<RawLogItem> collection;
    /**
     * Built over collection on each load; the displayed list is a sorted copy of it.
     */
    private LazyGroupingCollection<RawLogItem> groupedCollection;
    private LogItemRenderer renderer;

    /**
     * Null or empty means no reasonList condition. It is reused by every reload and by the delete
     * and export filters, so all of them act on the same list.
     */
    private String listName;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created once and kept across view recreation.
        if (helper == null)
            helper = new CallLogHelper(getActivity());


        // The cast requires a LogActivity host. The renderer comes from that activity and is
        // released in onDestroyView.
        if (renderer == null)
            renderer = ((LogActivity) getActivity()).createRenderer();

        ((LogActivity) getActivity()).addRefreshable(this);

        // Long presses go to onCreateContextMenu, which shows its own dialog instead of a system
        // context menu.
        getListView().setOnCreateContextMenuListener(this);

        // Registered here and removed in onDestroyView, so only a fragment with a live view
        // receives onChanged.
        RawLogItem.addObserver(this);

        // A missing argument bundle or missing key both lead to loadItems(null), showing every
        // list.
        if (getArguments() != null && getArguments().getString("list_name") != null) {
            listName = getArguments().getString("list_name");
            loadItems(listName);

        } else
            loadItems(null);

    }

    private void loadItems(final String listName) {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // The first visible index and the pixel offset of its top edge let the reload put
                // the same row back at the same spot. If reading the list throws, the reload
                // starts at the top.
                int firstVisibleItem;
                int top;
                try {
                    firstVisibleItem = getListView().getFirstVisiblePosition();
                    View v = getListView().getChildAt(0);
                    top = (v == null) ? 0 : v.getTop();
                } catch (Exception e) {
                    firstVisibleItem = 0;
                    top = 0;
                }

                try {
                    // Grouping by groupKey yields one row per distinct key, so its count is the
                    // number of groups. For example, keys A, A and B give a count of 2.
                    final Cursor groupsCursor = DatabaseProvider.getDatabase().query(PersistentQueries.tableName(RawLogItem.class), null, buildListFilter(), null, "groupKey", null, null);
                    // Rows sharing a key sit next to each other, each key's rows newest first, in
                    // the order the grouping collection reads them.
                    final Cursor rowsCursor = DatabaseProvider.getDatabase().query(PersistentQueries.tableName(RawLogItem.class), null, buildListFilter(), null, null, null, "groupKey,date desc");


                    // If either query returns null, the list currently shown stays as it is.
                    if (groupsCursor != null && rowsCursor != null) {

                        // The rows are copied out below, so the previous load's cursor is done with.
                        if (collection != null)
                            collection.close();
                        collection = new CursorCollection<RawLogItem>(RawLogItem.class, rowsCursor);
                        groupedCollection = new LazyGroupingCollection<RawLogItem>(collection,

                                new LazyGroupingCollection.KeyExtractor<RawLogItem>() {
                                    @Override
                                    public Object extractKey(RawLogItem item) {
                                        // A null item maps to a null key.
                                        return (item != null) ? item.groupKey : null;
                                    }
                                },
                                groupsCursor.getCount(),
                                new Comparator<RawLogItem>() {
                                    @Override
                                    public int compare(RawLogItem object1, RawLogItem object2) {
                                        // This ascending order, oldest first, is handed to the
                                        // grouping collection. The on-screen order is set
                                        // separately below.
                                        return (object1.date < object2.date) ? -1 : ((object1.date > object2.date) ? 1 : 0);
                                    }

                                });
                        // Only the group count was needed, so this cursor is closed at once.
                        groupsCursor.close();

                        // Copying reads every group item out of the lazy collection, which is what
                        // makes the sort below possible.
                        ArrayList<RawLogItem> itemList = new ArrayList(groupedCollection);
                        // Sorts newest first: dates 100 and 200 put the 200 item on top. Comparing
                        // with < and > rather than subtracting keeps the sign right for any date
                        // values.
                        Collections.sort(itemList, new Comparator<RawLogItem>() {
                            @Override
                            public int compare(RawLogItem object1, RawLogItem object2) {
                                return (object1.date < object2.date) ? 1 : ((object1.date > object2.date) ? -1 : 0);
                            }
                        });


                        // mark groups that still contain unread entries
                        for (RawLogItem i : itemList) {
                            // Issues one query per group, so N groups cost N extra queries. Rows
                            // match when they share the key and have isReaded equal to "0".
                            Cursor unread =
                                    DatabaseProvider.getDatabase().query(
                                            PersistentQueries.tableName(RawLogItem.class),
                                            null,
                                            "groupKey = ? AND isReaded = ?",
                                            new String[]{i.groupKey, "0"},
                                            "groupKey",
                                            null,
                                            null);

                            try {
                                // A non-empty result means the group holds at least one unread
                                // row. The flag is only ever set here, never cleared.
                                if (unread != null && unread.getCount() > 0)
                                    i.isUnreadExists = true;

                                // Exceptions while checking one group are dropped, so the
                                // remaining groups are still checked.
                                if (unread != null)
                                    unread.close();

                            } catch (Exception e) {
                            }

                        }

                        // The adapter is built over the sorted copy, not over the cursor.
                        adapter = new ItemListAdapter<RawLogItem>(getActivity(), itemList, 1, renderer);

                        // Copied into finals so the posted runnable can capture them.
                        final int finalFirstVisibleItem = firstVisibleItem;
                        final int finalTop = top;
                        BackgroundExecutor.post(new Runnable() {
                            @Override
                            public void run() {
                                // Any exception from swapping the adapter or restoring the
                                // position is dropped.
                                try {
                                    setListAdapter(adapter);
                                    getListView().setSelectionFromTop(finalFirstVisibleItem, finalTop);
                                } catch (Exception e) {
                                }
                            }
                        });

                    }

                } catch (Exception e) {
                    // Any failure in the queries or grouping is logged, and the previous list
                    // stays on screen.
                    AppLog.error("LazyCursorCollection.LogFragment: The roof is on the fire.");
                }
            }
        });
    }

    /**
     * Builds the filter used by the delete and export paths. Optional equality terms on reasonList
     * and number are joined by AND ahead of a bracketed type group, so these paths match the same
     * types the screen shows. For example, reason "L", number "123" and logFilter 2 select rows of
     * list L and number 123 whose type is Call, excluding Sms.
     */
    private String buildFilter(String reason, String number) {
        SelectionBuilder b = new SelectionBuilder();

        if (!StringUtils.isEmpty(reason))
            b.equal("reasonList", reason).and();

        if (!StringUtils.isEmpty(number))
            b.equal("number", number).and();

        // Read on every call, so a changed setting applies to the next query.
        final int logFilter = AppSettings.getLogFilter();

        // bit 2 of the log filter concerns calls, bit 1 messages
        b.beginGroup();
        if ((logFilter & 2) != 0)
            b.or().equal("type", RawItemType.Call.value).or();
        else
            b.and().notEqual("type", RawItemType.Call.value).and();

        if ((logFilter & 1) != 0)
            b.equal("type", RawItemType.Sms.value).or();
        else
            b.notEqual("type", RawItemType.Sms.value).and();
        b.endGroup();

        return b.build().selection;
    }


    /**
     * Used by both queries in loadItems. Only the reasonList condition comes from listName; the
     * type rule follows the same bits as buildFilter.
     */
    private String buildListFilter() {
        SelectionBuilder b = new SelectionBuilder();

        if (!StringUtils.isEmpty(listName))
            b.equal("reasonList", listName).and().beginGroup();

        final int logFilter = AppSettings.getLogFilter();

        if ((logFilter & 2) != 0)
            b.equal("type", RawItemType.Call.value);
        else
            b.and().notEqual("type", RawItemType.Call.value);

        if ((logFilter & 1) != 0)
            b.or().equal("type", RawItemType.Sms.value);
        else
            b.and().notEqual("type", RawItemType.Sms.value);
        b.endGroup();

        return b.build().selection;
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        getListView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

        // The cast holds because the listener is set on a ListView, whose long presses carry
        // AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // The position from the menu info indexes the adapter's sorted list, which is the row that
        // was pressed.
        final RawLogItem item = adapter.getItem(info.position);

        // The menu resource is inflated into a ListMenu instead of the system menu. The dialog
        // reports the choice to onItemSelected together with this item.
        final ListMenu listMenu = new ListMenu(this.getActivity(), true);

        getActivity().getMenuInflater().inflate(R.menu.menu_log, listMenu);


        // Call and SMS actions are offered only when the number is a phone number.
        if (!NumberUtils.isPhoneNumber(item.number)) {
            listMenu.removeItem(R.id.menu_log_call);
            listMenu.removeItem(R.id.menu_log_sms);

        }

        // Copy is offered only for SMS items.
        if (item.itemType != RawItemType.Sms)
            listMenu.removeItem(R.id.menu_log_copy);

        DialogHelper.createMenuDialog(listMenu, this, item).show();

    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Opens the group screen with the pressed row's group key and the numeric value of its
        // type.
        getActivity().startActivity(LogGroupActivity.createIntent(getActivity(), adapter.getItem(position).groupKey, adapter.getItem(position).itemType.value));
    }


    @Override
    public void onDestroyView() {
        // Closed and nulled so that onAttach does not reopen a cursor belonging to a torn-down
        // view.
        if (collection != null) {
            collection.close();
            collection = null;
        }

        RawLogItem.removeObserver(this);
        ((LogActivity) getActivity()).removeRefreshable(this);

        renderer.release();
        super.onDestroyView();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A collection that survived detachment is reopened so it can be read again.
        if (collection != null)
            collection.reopen();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Handles both the top menu and the nested delete and export menus, because the nested dialogs
     * are created with this same listener and item.
     */
    @Override
    public void onItemSelected(DialogInterface dialog, MenuItem item, RawLogItem logItem) {
        switch (item.getItemId()) {
            case R.id.menu_test_number:
                startActivity(NumberTestActivity.createIntentWithNumber(logItem.number));
                break;
            case R.id.menu_clear_from_logs:
                // Hands the item to clearLogsForItem, which works in the background and reloads
                // when done.
                clearLogsForItem(logItem);
                break;
            case R.id.menu_log_call:
                NumberUtils2.call(logItem.number);
                break;
            case R.id.menu_log_sms:
                NumberUtils2.sendSms(logItem.number);
                break;
            case R.id.menu_log_copy:
                NumberUtils2.copyToClipboard(logItem.number);
                break;

            case R.id.menu_log_delete:
                DialogHelper.createMenuDialog(R.menu.menu_log_group_delete, this, logItem).show();
                break;
            case R.id.menu_log_export:
                DialogHelper.createMenuDialog(R.menu.menu_log_group_export, this, logItem).show();
                break;
            case R.id.menu_add:
                startActivity(QuickAddActivity.createNumberIntent(getActivity(), logItem.number));
                break;
            case R.id.menu_log_delete_this:
                // Deletes only this row, then reloads.
                logItem.delete();
                loadItems(listName);
                break;
            case R.id.menu_log_delete_all:
                // Deletes every row matching the current list and type filter, not just this
                // item's group.
                deleteByFilter(logItem);
                loadItems(listName);
                break;
            case R.id.menu_log_export_this:
                // Exports only this row and leaves it in the table.
                LogUtils.exportItem(logItem);
                loadItems(listName);
                break;
            case R.id.menu_log_export_all:
                // clearAllLogs exports and then deletes every row matching the list and type
                // filter. It returns at once and reloads again when its background work ends.
                clearAllLogs(logItem);
                loadItems(listName);
                break;

            case R.id.menu_log_delete_all_this:
                // Deletes every row for this item's number within the current list and type
                // filter.
                deleteByNumber(logItem);
                loadItems(listName);
                break;
            case R.id.menu_log_export_all_this:
                // Exports and then deletes that number's rows in the background.
                clearLogsForNumber(logItem);
                loadItems(listName);

                break;


        }

    }

    /**
     * Runs behind a progress dialog. It moves the number's entries from the system log to the app
     * log via a matched or ad-hoc NumberEntry. Failures are logged, and the dialog is still
     * dismissed.
     */
    private void clearLogsForItem(final RawLogItem item) {
        // A null item does nothing, and no dialog appears.
        if (item != null) {
            final ProgressDialog progress = DialogHelper.createProgressDialog(0, R.string.msg_clearing_logs, true, false);
            progress.show();
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {

                    try {
                        NumberEntry entry = NumberUtils2.findEntry(item.number);

                        // With no matching entry, an entry is built from the number alone so the
                        // system-log call still has one.
                        if (entry == null)
                            entry = new NumberEntry(null, item.number);

                        LogUtils.clearFromSystemLog(entry, item.number, true);

                    } catch (Exception e) {
                        AppLog.error("pushToLogs failed", e);
                    }


                    // Runs whether or not the work above threw, so the dialog always closes.
                    BackgroundExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                progress.dismiss();
                            } catch (Exception e) {
                            }
                            try {
                                LogFragment.this.reload();
                                ((LogActivity) getActivity()).refreshOthers(LogFragment.this);

                            } catch (Exception e) {
                                AppLog.warn("pushToLogs(): problem found on requery", e);
                            }

                        }
                    });

                }
            });

        }
    }

    /**
     * Exports each row matching buildFilter(listName, null), then deletes rows with the same
     * filter. The rows affected do not depend on item.
     */
    public void clearAllLogs(final RawLogItem item) {
        final ProgressDialog progress = DialogHelper.createProgressDialog(0, R.string.msg_clearing_logs, true, false);
        progress.show();
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {


                List<RawLogItem> items = PersistentQueries.findAll(RawLogItem.class, null, 0, -1, null,
                        buildFilter(listName, null));


                for (RawLogItem i : items) {
                    LogUtils.exportItem(i);
                }

                // Deletion repeats the export filter, so both cover the same rows unless the table
                // changes in between.
                deleteByFilter(item);


                BackgroundExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progress.dismiss();
                        } catch (Exception e) {
                        }
                        try {
                            LogFragment.this.reload();
                            ((LogActivity) getActivity()).refreshOthers(LogFragment.this);

                        } catch (Exception e) {
                        }

                    }
                });
            }
        });

    }

    /**
     * Like clearAllLogs, but narrowed to the item's number through buildFilter(listName,
     * item.number).
     */
    private void clearLogsForNumber(final RawLogItem item) {
        final ProgressDialog progress = DialogHelper.createProgressDialog(0, R.string.msg_clearing_logs, true, false);
        progress.show();
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {

                List<RawLogItem> items = PersistentQueries.findAll(RawLogItem.class, null, 0, -1, null,
                        buildFilter(listName, item.number));


                for (RawLogItem i : items) {
                    LogUtils.exportItem(i);
                }

                deleteByNumber(item);


                BackgroundExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progress.dismiss();
                        } catch (Exception e) {
                        }
                        LogFragment.this.reload();
                        ((LogActivity) getActivity()).refreshOthers(LogFragment.this);
                    }
                });
            }
        });

    }


    /**
     * Removes every row matching the current list and type filter.
     */
    private void deleteByFilter(RawLogItem item) {
        PersistentQueries.delete(RawLogItem.class, null, buildFilter(listName, null));
    }

    /**
     * Removes every row for the item's number within the current list and type filter.
     */
    private void deleteByNumber(RawLogItem item) {
        PersistentQueries.delete(RawLogItem.class, null, buildFilter(listName, item.number));
    }


    @Override
    public void onChanged(EntityObservable<RawLogItem> source, RawLogItem entity, EntityObservable.Action action) {
        // Any action other than Update schedules a reload; updates to existing rows leave the list
        // as it is.
        if (action != EntityObservable.Action.Update)
            BackgroundExecutor.post(new Runnable() {
                @Override
                public void run() {
                    loadItems(listName);
                }
            });
    }

    public void reload() {
        // Skips the reload when the view or activity is gone, so no load runs against a torn-down
        // list.
        if (getView() != null && getActivity() != null) {
            BackgroundExecutor.post(new Runnable() {
                @Override
                public void run() {
                    loadItems(listName);
                }
            });
        }

    }

    @Override
    public void refresh() {
        // Called through LogActivity.Refreshable, including by another screen's refreshOthers.
        reload();
    }


}
