/*
 * Lists the notification setting entries stored in BlacklistDb, one row per entry, and opens
 * NotificationSettingsActivity to edit or create one. onCreate builds the adapter from
 * notificationSettings.getAll() with NotificationSettingsRenderer. It also makes this activity
 * both the renderer's button listener and the list's context-menu owner. A row tap, the row's edit
 * button and the Rename menu item each start the editor with that row's _id, while the add action
 * passes -1. Delete removes the entry through the database and redraws the list.
 */
package fennevio.apps.blacklist.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.RawNotificationSettings;
import fennevio.apps.blacklist.ui.base.PasswordListActivity;
import fennevio.apps.blacklist.ui.base.ViewHolders;
import fennevio.apps.blacklist.ui.renderers.BaseEntryRenderer;

import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.app.ItemListAdapter;
import tiny.lib.misc.app.RenderContext;
import tiny.lib.misc.utils.IntentUtils;

/**
 * Activity listing the configured notification types.
 */
@InjectLayout(layout = "R.layout.generic_list_activity")
public class NotificationTypesActivity extends PasswordListActivity implements ViewHolders.ItemClickListener<RawNotificationSettings> {

    ItemListAdapter<RawNotificationSettings> settingsAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar.setTitle(R.string.notification_types_title);
        actionBar.setMenu(R.menu.menu_default);

        // The renderer is created here and then fetched back from the adapter to attach this
        // activity as its listener, which is how the edit button on each row reaches
        // onItemButtonClick.
        settingsAdapter = new ItemListAdapter<RawNotificationSettings>(this, BlacklistDb.getInstance().notificationSettings.getAll(), 0,new NotificationSettingsRenderer());
        ((NotificationSettingsRenderer)settingsAdapter.getRenderer()).setViewHolderListener(this);

        // Registering this activity for the list lets a long press build its menu in
        // onCreateContextMenu below.
        getListView().setOnCreateContextMenuListener(this);
        setListAdapter(settingsAdapter);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.menu_generic_entry, menu);

        // The cast assumes the menu comes from the list's rows, whose menu info is an
        // AdapterContextMenuInfo carrying the row position.
        AdapterView.AdapterContextMenuInfo listMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        RawNotificationSettings settings = settingsAdapter.getItem(listMenuInfo.position);
        // An entry that a Notification action uses keeps its Delete item, but disabled. A null item
        // leaves Delete enabled.
        if (settings != null && settings.hasNotificationAction())
            menu.findItem(R.id.menu_delete).setEnabled(false);

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The null and type checks come before the cast so a menu item without list-row info is
        // passed straight to the base class.
        if (item != null && item.getMenuInfo() != null && item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            switch (item.getItemId()) {
                case R.id.menu_rename: {
                    startActivity(NotificationSettingsActivity.createIntent(settingsAdapter.getItem(info.position)._id, null));
                    break;
                }
                case R.id.menu_delete: {
                    // Deletion goes through the database store, and notifyDataSetChanged then
                    // redraws the rows from the adapter's list.
                    BlacklistDb.getInstance().notificationSettings.delete(settingsAdapter.getItem(info.position));
                    settingsAdapter.notifyDataSetChanged();
                    break;
                }
                default:
                    break;
            }
        }

        // The base class's result is returned for every item, handled here or not.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemButtonClick(View v, RawNotificationSettings settings) {
        startActivity(NotificationSettingsActivity.createIntent(settings._id, null));
    }

    @Override
    protected void onResume() {
        // Redraws the rows each time the activity comes back to the foreground, for example after
        // the editor started from here closes.
        super.onResume();
        settingsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // View clicks and action-bar items both go through handleToolbarAction, so the add button
        // works from either source.
        super.onClick(v);
        handleToolbarAction(v.getId());
    }

    @Override
    public void onActionItemClick(MenuItem item) {
        super.onActionItemClick(item);
        handleToolbarAction(item.getItemId());
    }

    /**
     * Only btn_add is acted on; any other id falls through with no effect. It opens the editor
     * with -1 in place of an existing row's _id.
     */
    private void handleToolbarAction(int id) {
        switch (id) {
            case R.id.btn_add:
                startActivity(NotificationSettingsActivity.createIntent(-1, null));
                break;
        }
    }

    public static Intent createIntent() {
        return IntentUtils.createIntent(NotificationTypesActivity.class);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A plain row tap and the row's edit button (onItemButtonClick) both open the editor.
        startActivity(NotificationSettingsActivity.createIntent(settingsAdapter.getItem(position)._id, null));
    }

    /**
     * Each row shows the entry's name as its title and an edit icon on its first button.
     */
    private static class NotificationSettingsRenderer extends BaseEntryRenderer<RawNotificationSettings> {
        @Override
        protected void bindViewHolder(RenderContext<RawNotificationSettings> rc, RawNotificationSettings item, int position, View convertView, ViewHolders.GenericEntryViewHolder<RawNotificationSettings> holder, int state, int flags) {
            holder.setTitle(item.name);
            holder.setButton1Icon(R.drawable.ic_edit);
        }

    }
}
