/*
 * Shows call and SMS history read from the device logs, filtered by the saved log filter, sorted,
 * and loaded on a worker thread. It registers with the host LogActivity so the host can refresh
 * it. A long press opens a menu dialog for the entry. The menu can open the number test, clear the
 * number from the logs, log a call or message, copy the number, or open quick-add. Clearing runs
 * on a worker, then reloads the list and asks the host to refresh the other fragments. The host
 * must be a LogActivity, since the code casts to it.
 */
package fennevio.apps.blacklist.ui.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.ui.LogActivity;
import fennevio.apps.blacklist.ui.NumberTestActivity;
import fennevio.apps.blacklist.ui.QuickAddActivity;
import fennevio.apps.blacklist.ui.base.DialogHelper;
import fennevio.apps.blacklist.ui.renderers.LogEntryRenderer;
import fennevio.apps.blacklist.utils.HistoryEntry;
import fennevio.apps.blacklist.utils.LabeledEntry;
import fennevio.apps.blacklist.utils.LogUtils;
import fennevio.apps.blacklist.utils.NumberEntry;
import fennevio.apps.blacklist.utils.NumberUtils2;

import java.util.ArrayList;
import java.util.Collections;

import tiny.lib.log.AppLog;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.app.ExListFragment;
import tiny.lib.misc.app.ItemListAdapter;
import tiny.lib.misc.app.DialogUtils;
import tiny.lib.misc.menu.ListMenu;
import tiny.lib.misc.utils.ThreadUtils;
import tiny.lib.phone.contacts.NumberUtils;

@InjectLayout(id = "R.layout.log_fragment")
public class SystemLogFragment extends ExListFragment implements LogActivity.Refreshable, DialogUtils.OnItemSelectedListener<HistoryEntry> {

    /**
     * Created lazily on the first load, reused by later reloads and released in onDestroyView.
     */
    private LogEntryRenderer renderer;
    /**
     * Null until the first load finishes. refresh skips while it is null, and the context menu
     * reads entries from it.
     */
    private ItemListAdapter<HistoryEntry> logAdapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((LogActivity) getActivity()).addRefreshable(this);
        getListView().setOnCreateContextMenuListener(this);

        ThreadUtils.runInBackground(new Runnable() {

            @Override
            public void run() {
                loadLogs(AppSettings.getLogFilter());
            }
        });
    }

    /**
     * Runs on whichever thread calls it: the worker from onViewCreated, the caller of refresh, or
     * the runnable posted after clearing. Each call builds a fresh adapter. An exception is logged
     * and keeps the previous adapter.
     */
    private void loadLogs(final int logFilter) {
        try {
            // Skips the load once the fragment is detached or its view is gone, for example when a
            // background load finishes after leaving the screen.
            if (getActivity() == null || getView() == null)
                return;

            if (renderer == null)
                renderer = new LogEntryRenderer();

            ArrayList<HistoryEntry> l = new ArrayList<HistoryEntry>();

            // logFilter is a bit mask: 2 adds calls and 1 adds messages. A value of 0 yields an
            // empty list.
            if ((logFilter & 2) != 0)
                LogUtils.fillCallLog(l);

            if ((logFilter & 1) != 0)
                LogUtils.fillSmsLog(l);

            // Sorting after both fills puts calls and messages into one order, not two blocks.
            Collections.sort(l, NumberUtils2.EntryComparator.INSTANCE);
            logAdapter = new ItemListAdapter<HistoryEntry>(getActivity(), l, 1, renderer);

            BackgroundExecutor.post(new Runnable() {

                @Override
                public void run() {
                    setListAdapter(logAdapter);
                }
            });

        } catch (Exception e) {
            AppLog.error("SystemLog.initLog()", e);
        }
    }

    @Override
    public void refresh() {
        // A refresh that arrives before the first load has produced an adapter does nothing.
        if (logAdapter != null)
            loadLogs(AppSettings.getLogFilter());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (renderer != null)
            renderer.release();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        getListView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu position indexes into the current logAdapter.
        final HistoryEntry entry = logAdapter.getItem(info.position);

        ListMenu listMenu = new ListMenu(getActivity(), true);
        getActivity().getMenuInflater().inflate(R.menu.menu_system_logs, listMenu);

        // Call and SMS logging are offered only for phone numbers, and copying only for a
        // LabeledEntry.
        if (!NumberUtils.isPhoneNumber(entry.number)) {
            listMenu.removeItem(R.id.menu_log_call);
            listMenu.removeItem(R.id.menu_log_sms);
        }

        if (!(entry instanceof LabeledEntry)) {
            listMenu.removeItem(R.id.menu_log_copy);
        }

        // The entry travels with the dialog, so onItemSelected receives it as data.
        DialogHelper.createMenuDialog(listMenu, this, entry).show();
    }

    @Override
    public void onItemSelected(DialogInterface dialog, MenuItem item, HistoryEntry data) {
        if (data == null)
            return;

        switch (item.getItemId()) {
            case R.id.menu_test_number:
                startActivity(NumberTestActivity.createIntentWithNumber(data.number));
                break;

            case R.id.menu_clear_from_logs:
                clearFromLogs(data);
                break;

            case R.id.menu_log_call:
                NumberUtils2.logCall(data.number);
                break;

            case R.id.menu_log_sms:
                NumberUtils2.logSms(data.number);
                break;

            case R.id.menu_log_copy:
                NumberUtils2.copyToClipboard(data.number);
                break;

            case R.id.menu_add:
                startActivity(QuickAddActivity.createNumberIntent(getActivity(),
                        data.number));
                break;
        }
    }

    /**
     * Shows a non-cancelable progress dialog, then clears the number from both call and SMS logs
     * on a worker. When no stored entry matches, the raw number is wrapped in a new NumberEntry.
     * Errors are only logged, and the dialog is still dismissed and the list reloaded.
     */
    private void clearFromLogs(final HistoryEntry data) {
        if (data == null)
            return;

        final ProgressDialog pd = DialogHelper.createProgressDialog(
                0,
                R.string.msg_clearing_logs,
                true, false);

        pd.show();

        ThreadUtils.runInBackground(new Runnable() {

            @Override
            public void run() {
                try {
                    NumberEntry numberEntry = NumberUtils2.findEntry(data.number);

                    if (numberEntry == null)
                        numberEntry = new NumberEntry(null, data.number);

                    LogUtils.clearCallLog(numberEntry, data.number, true);
                    LogUtils.clearSmsLog(numberEntry, data.number, true);
                } catch (Exception e) {
                    AppLog.warn("pushToLogs failed", e);
                }

                BackgroundExecutor.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Dismissal is wrapped so a dialog already gone does not stop the
                            // reload below.
                            pd.dismiss();
                        } catch (Exception e) {
                        }

                        try {
                            // Failures here are ignored, for example when the fragment is no
                            // longer attached and the LogActivity cast fails.
                            loadLogs(AppSettings.getLogFilter());
                            ((LogActivity) getActivity())
                                    .refreshOthers(SystemLogFragment.this);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
    }

}
