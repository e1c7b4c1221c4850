/*
 * Lists every stored log row sharing one group key, newest first, optionally narrowed to one type
 * code from the "log_type" argument. loadGroup queries on a background thread and wraps the cursor
 * in a CursorCollection that the adapter reads directly. It posts the adapter swap and closes the
 * previous collection only after the new adapter is set. Menu choices in onItemSelected delete or
 * export rows that match the group key and the chosen item's type, then reload. Observer events
 * other than Update, and refresh calls from LogGroupActivity, reload too.
 */
package fennevio.apps.blacklist.ui.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.db.raw.RawLogItem;
import fennevio.apps.blacklist.db.raw.RawItemType;
import fennevio.apps.blacklist.ui.LogActivity;
import fennevio.apps.blacklist.ui.LogGroupActivity;
import fennevio.apps.blacklist.ui.NumberTestActivity;
import fennevio.apps.blacklist.ui.QuickAddActivity;
import fennevio.apps.blacklist.ui.base.DialogHelper;
import fennevio.apps.blacklist.ui.renderers.RawLogItemRenderer;
import fennevio.apps.blacklist.utils.CallLogHelper;
import fennevio.apps.blacklist.utils.LogUtils;
import fennevio.apps.blacklist.utils.SelectionBuilder;
import fennevio.apps.blacklist.utils.NumberUtils2;

import java.util.List;

import tiny.lib.log.AppLog;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.app.ExListFragment;
import tiny.lib.misc.app.ItemListAdapter;
import tiny.lib.misc.app.DialogUtils;
import tiny.lib.misc.menu.ListMenu;
import tiny.lib.misc.utils.EntityObservable;
import tiny.lib.misc.utils.ThreadUtils;
import tiny.lib.sorm.CursorCollection;
import tiny.lib.sorm.DatabaseProvider;
import tiny.lib.sorm.PersistentQueries;
import tiny.lib.phone.contacts.NumberUtils;

@InjectLayout(value = "R.layout.log_fragment")
public class LogGroupFragment extends ExListFragment implements LogActivity.Refreshable, DialogUtils.OnItemSelectedListener<RawLogItem>, EntityObservable.Observer<RawLogItem> {

    private CallLogHelper helper;
    private ItemListAdapter<RawLogItem> adapter;
    /**
     * Stays open while the shown adapter reads from it. It is closed by the next load's swap or by
     * onDestroyView.
     */
    private CursorCollection<RawLogItem> cursorCollection;
    private String groupKey;
    private int logType;
    private RawLogItemRenderer renderer;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (helper == null)
            helper = new CallLogHelper(getActivity());


        if (renderer == null)
            renderer = ((LogGroupActivity) getActivity()).createRenderer();

        ((LogGroupActivity) getActivity()).addRefreshable(this);

        getListView().setOnCreateContextMenuListener(this);

        RawLogItem.addObserver(this);

        // Without arguments or an activity, nothing is loaded and the list stays empty.
        if (getArguments() != null && getActivity() != null) {
            // Defaults to -1 when the argument is absent.
            logType = getArguments().getInt("log_type", -1);
            groupKey = getArguments().getString("group_key");

            loadGroup(logType, groupKey);

        }

    }

    private void loadGroup(final int logType, final String groupKey) {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                SelectionBuilder b = new SelectionBuilder();
                // a log type of -1 shows the whole group
                if (logType == -1)
                    b.equal("groupKey", groupKey);
                else
                    b.equal("groupKey", groupKey).and().equal("type", logType);

                b.build();
                try {
                    // Rows come back ordered by date descending.
                    final Cursor c = DatabaseProvider.getDatabase().query(
                            PersistentQueries.tableName(RawLogItem.class), null, b.build().selection, null, "date desc"
                    );

                    // The shown adapter reads the previous collection until the new one replaces it.
                    final CursorCollection<RawLogItem> previous = cursorCollection;
                    cursorCollection = new CursorCollection<RawLogItem>(RawLogItem.class, c);

                    // If the activity is gone, the new collection is kept without an adapter. A
                    // later load or onDestroyView closes it.
                    if (getActivity() != null) {
                        adapter = new ItemListAdapter<RawLogItem>(
                                getActivity(),
                                cursorCollection,
                                1,
                                renderer);

                        BackgroundExecutor.post(new Runnable() {
                            @Override
                            public void run() {
                                setListAdapter(adapter);
                                // Closing only after setListAdapter means the old adapter never
                                // reads a closed cursor while still displayed.
                                if (previous != null)
                                    previous.close();
                            }
                        });
                    }

                } catch (Exception e) {
                    // A failed query is logged and the current list stays.
                    AppLog.error("LogGroupFragment", "run()", e);
                }
            }
        });
    }


    @Override
    public void onDestroyView() {
        // Closes the cursor the adapter reads, so a view recreated later needs a fresh load.
        if (cursorCollection != null) {
            cursorCollection.close();
            cursorCollection = null;
        }

        RawLogItem.removeObserver(this);
        super.onDestroyView();
    }


    @Override
    public void onChanged(EntityObservable<RawLogItem> source, RawLogItem entity, EntityObservable.Action action) {
        // Inserts and deletes reload the group; updates are ignored.
        if (action != EntityObservable.Action.Update)
            reload();
    }


    public void reload() {
        if (getView() != null && getActivity() != null) {
            BackgroundExecutor.post(new Runnable() {
                @Override
                public void run() {
                    loadGroup(logType, groupKey);
                }
            });
        }
    }

    @Override
    public void refresh() {
        reload();
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        getListView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

        // The cast holds because the listener is set on a ListView, whose long presses carry
        // AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        final RawLogItem item = adapter.getItem(info.position);

        final ListMenu listMenu = new ListMenu(this.getActivity(), true);

        getActivity().getMenuInflater().inflate(R.menu.menu_log, listMenu);


        // Call and SMS actions appear only for phone numbers, and copy only for SMS items, as on
        // the grouped screen.
        if (!NumberUtils.isPhoneNumber(item.number)) {
            listMenu.removeItem(R.id.menu_log_call);
            listMenu.removeItem(R.id.menu_log_sms);

        }

        if (item.itemType != RawItemType.Sms)
            listMenu.removeItem(R.id.menu_log_copy);

        DialogHelper.createMenuDialog(listMenu, this, item).show();

    }


    @Override
    public void onItemSelected(DialogInterface dialog, MenuItem item, final RawLogItem logItem) {

        // A dialog delivering no item has nothing to act on.
        if (logItem == null)
            return;


        switch (item.getItemId()) {
            case R.id.menu_test_number:
                startActivity(NumberTestActivity.createIntentWithNumber(logItem.number));
                break;
            case R.id.menu_log_call:
                NumberUtils2.call(logItem.number);
                break;
            case R.id.menu_log_sms:
                NumberUtils2.sendSms(logItem.number);
                break;
            case R.id.menu_log_copy:
                // Copies the item's data rather than its number.
                NumberUtils2.copyToClipboard(logItem.data);
                break;
            case R.id.menu_log_delete:
                // Uses the per-row delete and export menus, which differ from the grouped
                // screen's; the choices come back to this method.
                DialogHelper.createMenuDialog(R.menu.menu_log_delete, this, logItem).show();
                break;
            case R.id.menu_log_export:
                DialogHelper.createMenuDialog(R.menu.menu_log_export, this, logItem).show();
                break;
            case R.id.menu_add:
                startActivity(QuickAddActivity.createNumberIntent(getActivity(), logItem.number));
                break;
            case R.id.menu_log_delete_this:
                logItem.delete();
                loadGroup(logType, groupKey);
                break;
            case R.id.menu_log_delete_all:
                // Removes every row in this group with the item's type. For example, pressing an
                // SMS row deletes only the group's SMS rows, even when logType is -1 and calls are
                // shown too.
                deleteByGroup(logItem);
                loadGroup(logType, groupKey);
                break;
            case R.id.menu_log_export_this:
                LogUtils.exportItem(logItem);
                loadGroup(logType, groupKey);
                break;
            case R.id.menu_log_export_all:
                // Returns before the background export and delete finish; clearAllLogs reloads
                // again once they do.
                clearAllLogs(logItem);
                loadGroup(logType, groupKey);
                break;


        }
    }


    /**
     * Exports each row in this group with the item's type, then deletes the same set, closes the
     * progress dialog and reloads.
     */
    public void clearAllLogs(final RawLogItem item) {
        final ProgressDialog progress = DialogHelper.createProgressDialog(0, R.string.msg_clearing_logs, true, false);
        progress.show();
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {


                List<RawLogItem> items = PersistentQueries.findAll(RawLogItem.class, null, 0, -1, null,
                        buildGroupFilter(groupKey, item.itemType.value));


                for (RawLogItem i : items) {
                    LogUtils.exportItem(i);
                }

                deleteByGroup(item);


                BackgroundExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progress.dismiss();
                        } catch (Exception e) {
                        }
                        LogGroupFragment.this.reload();
                    }
                });
            }
        });

    }

    private void deleteByGroup(RawLogItem item) {
        PersistentQueries.delete(RawLogItem.class, null, buildGroupFilter(groupKey, item.itemType.value));
    }


    /**
     * Matches rows whose groupKey equals group and whose type equals type. For example, group "g"
     * with the Sms type value selects only g's SMS rows.
     */
    private String buildGroupFilter(String group, int type) {
        SelectionBuilder b = new SelectionBuilder();

        b.equal("groupKey", group).and().equal("type", type);


        return b.build().selection;
    }


}
