/*
 * Shows the lists attached to one profile, whose id arrives in the "profile_id" extra, and lets
 * the user reorder, add, remove and rename them and choose where each list takes its actions from.
 * The profile is loaded on a background thread, which builds the adapter and then attaches it on
 * the UI thread; until then profile and adapter stay null, and handlers that use the adapter test
 * it first. Each edit goes through the ProfileListManager, tells the adapter to redraw and sets
 * the changed flag. onPause consumes that flag, so at most one config_changed action goes to
 * PhoneManager's service per pause.
 */
package fennevio.apps.blacklist.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.EntryList;
import fennevio.apps.blacklist.cache.ProfileListEntry;
import fennevio.apps.blacklist.cache.ProfileListManager;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.RawLogItem;
import fennevio.apps.blacklist.phone.PhoneManager;
import fennevio.apps.blacklist.ui.base.DialogHelper;
import fennevio.apps.blacklist.ui.base.PasswordBaseActivity;
import fennevio.apps.blacklist.ui.base.ViewHolders;
import fennevio.apps.blacklist.ui.controls.TouchListView;
import fennevio.apps.blacklist.ui.renderers.ListRenderer;
import fennevio.apps.blacklist.utils.ListTypes.ListType;

import tiny.lib.log.AppLog;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.annotations.InjectView;
import tiny.lib.misc.app.DialogUtils;
import tiny.lib.misc.app.ItemListAdapter;
import tiny.lib.misc.utils.ThreadUtils;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.sorm.DatabaseProvider;
import tiny.lib.sorm.PersistentQueries;
import tiny.lib.ui.widget.PopupMenuWindow;

@InjectLayout(layout = "R.layout.generic_button_touch_list_activity")
public class ProfileListActivity extends PasswordBaseActivity implements
              AdapterView.OnItemClickListener, ViewHolders.ItemClickListener<ProfileListEntry>, TouchListView.DropListener
{
    /**
     * A TouchListView rather than a plain list, so drag-and-drop reordering reaches onItemMoved
     * through the drop listener.
     */
    @InjectView(id = "R.id.list")
              TouchListView listView;

    /**
     * Popup for choosing a list's action source. Only one is kept: an earlier one is dismissed
     * before a new one is created, and dismissPopup clears the field.
     */
    private PopupMenuWindow popupMenu;

    /**
     * Profile with its list entries, filled by loadProfile on a background thread; it stays null
     * until then, or when no profile has this id.
     */
    private ProfileListManager profile;
    /**
     * Built only after the profile was found, so a non-null adapter implies a loaded profile.
     */
    private ItemListAdapter<ProfileListEntry> adapter;
    /**
     * Created in onCreate and shared with the adapter; released in onStop, and refreshed in
     * onResume and after child results.
     */
    private ListRenderer renderer;

    /**
     * Taken from the "profile_id" extra; it is -1 when the extra is absent, which makes onCreate
     * finish.
     */
    private int profileId;

    /**
     * Builds the launch intent with the profile id in the "profile_id" extra that onCreate reads
     * back.
     */
    public static Intent createIntent(Context ctx, int profileId)
    {
        Intent i = new Intent(ctx, BackgroundExecutor.resolveClass(ProfileListActivity.class));
        i.putExtra("profile_id", profileId);
        return i;
    }

    public ListView getListView()
    {
        return listView;
    }

    /**
     * Set by each edit on this screen; onPause resets it and sends config_changed once, so several
     * edits in one visit produce one notification.
     */
    protected boolean changed;

    @Override
    protected void onStop()
    {
        // The renderer is released before the base stop; onResume refreshes it again only once an
        // adapter exists.
        renderer.release();
        super.onStop();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Drops go to onItemMoved, taps to onItemClick, and long presses build the context menu in
        // onCreateContextMenu.
        listView.setDropListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnCreateContextMenuListener(this);

        getActionBarView().setMenu(R.menu.menu_default);
        getActionBarView().setTitle(R.string.lists);

        profileId = getIntExtra("profile_id", -1);

        // The renderer must exist before loadProfile runs, because the background load hands it to
        // the adapter.
        this.renderer = new ListRenderer();
        this.renderer.setViewHolderListener(this);

        // Without a profile id there is nothing to show, so the activity finishes instead of
        // loading.
        if (profileId != -1)
        {
            loadProfile();
        }
        else
        {
            finish();
        }
    }

    @Override
    public void onActionItemClick(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.btn_add:
            {
                // Opens the list picker for this profile; its result comes back with code 0xff02,
                // and onActivityResult then adds the chosen list.
                startActivityForResult(ListsActivity.createIntent(this, profile.profile._id), 0xff02);
            }
            break;

            default:
                super.onActionItemClick(item);
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (adapter != null)
            renderer.refresh();
    }

    @Override
    public void onItemMoved(int from, int to)
    {
        if (profile != null && adapter != null)
        {
            // Moves the entry now at index from to index to inside the manager, e.g. dropping row
            // 0 on row 2; the adapter then redraws.
            profile.moveItem(adapter.getItem(from), to);
            adapter.notifyDataSetChanged();
            changed = true;
        }
    }

    private void loadProfile()
    {
        ThreadUtils.runInBackground(new Runnable() {

            @Override
            public void run()
            {
                // Runs off the UI thread; a missing profile leaves profile and adapter null and
                // the list empty.
                profile = BlacklistDb.getInstance().profiles.get(profileId);
                if (profile != null)
                {
                    adapter = new ItemListAdapter<ProfileListEntry>(ProfileListActivity.this, profile
                        .getItems()
                        , 9, renderer);

                    // Views may only change on the UI thread, so the subtitle and the adapter are
                    // set there.
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            getActionBarView().setSubTitle(getString(
                                R.string.actions_set_subtitle_profile, profile.profile.name));

                            getListView().setAdapter(adapter);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View selectedView, int position, long id)
    {
        // A tap opens that list's entries for this profile; the result comes back with code
        // 0xff01.
        if (this.adapter != null)
        {
            final Intent intent = EntriesListActivity.createIntent(
                ProfileListActivity.this, this.adapter.getItem(position).getListId(), profileId);

            startActivityForResult(intent, 0xff01);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled results and results without data change nothing. Any other result
        // marks the configuration changed, whatever the request code.
        if (resultCode != RESULT_CANCELED && data != null)
        {

            // Only request 0xff02 carries a list id: a positive "list_id" is added to the profile,
            // while zero or a missing extra adds nothing.
            switch (requestCode)
            {
                case 0xff02:
                    if (data.getIntExtra("list_id", 0) > 0)
                        addList(data.getIntExtra("list_id", 0));
            }

            changed = true;
        }

        // Redraws the rows so changes made in the child screen show up.
        if (adapter != null)
            ((ListRenderer) adapter.getRenderer()).refresh();

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // The inflated menu holds the rename and remove items handled in onContextItemSelected.
        final MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.menu_profile_lists, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Only adapter context menus carry the row position; anything else goes straight to the
        // base class.
        if (item != null && item.getMenuInfo() != null && item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo)
        {
            AdapterView.AdapterContextMenuInfo ai = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            switch (item.getItemId())
            {
                case R.id.menu_rename:
                    if (adapter != null)
                        renameList(adapter.getItem(ai.position));
                    break;

                case R.id.menu_remove:
                    if (adapter != null)
                        removeList(adapter.getItem(ai.position));
                    break;
            }
        }

        return super.onContextItemSelected(item);
    }

    private void removeList(ProfileListEntry item)
    {
        if (item != null)
        {
            // The adapter was built over profile.getItems(), so after the manager removes the
            // entry a notify is enough to redraw.
            profile.deleteItem(item);
            if (adapter != null)
                adapter.notifyDataSetChanged();

            changed = true;
        }
    }

    private void renameList(ProfileListEntry item)
    {
        if (item != null)
        {
            // The list record is looked up by its id; when none exists, no dialog opens.
            final EntryList entryList = BlacklistDb.getInstance().entryLists.get(
                item.getListId());

            if (entryList != null)
            {
                // The dialog is prefilled with the current name; only a positive answer with
                // non-empty text renames.
                DialogHelper.createInputDialog(R.string.rename_list, 0, entryList.list.name,
                    R.string.add_list_hint, true,
                    new DialogUtils.InputListener() {

                        public void onClick(DialogInterface dialog, int which, final String name)
                        {
                            if (which == DialogInterface.BUTTON_POSITIVE)
                            {
                                if (!StringUtils.isEmpty(name))
                                {

                                    // Captured before the record is overwritten below, because the
                                    // background update may run after that and must still match
                                    // log rows under the old name.
                                    final String oldName = entryList.list.name;

                                    // Log rows store the list name as text in reasonList, so a
                                    // rename rewrites those rows from the old name to the new one
                                    // on a background thread.
                                    ThreadUtils.runInBackground(new Runnable() {

                                        @Override
                                        public void run()
                                        {
                                            // quotes are doubled so list names cannot break the statement
                                            DatabaseProvider.getDatabase().execute(
                                                "UPDATE "
                                                    + PersistentQueries.tableName(RawLogItem.class)
                                                    + " set reasonList='"
                                                    + String.valueOf(name).replace("'", "''")
                                                    + "' where reasonList = '"
                                                    + String.valueOf(oldName).replace("'", "''")
                                                    + "'");
                                        }
                                    });

                                    // The list record itself is saved on the calling thread, apart
                                    // from the log update.
                                    entryList.list.name = name;
                                    entryList.list.save();
                                    if (adapter != null)
                                        adapter.notifyDataSetChanged();

                                    changed = true;
                                }
                            }
                        }
                    },
                    new int[] { R.string.rename, R.string.cancel })
                    .show();
            }
        }
    }

    /**
     * Attaches the list with this id to the profile and saves the profile. Any exception is logged
     * with a fixed message and swallowed; this method then does not set changed.
     */
    private void addList(int listId)
    {
        try
        {
            profile.createEntry(DatabaseProvider.getDatabase(), BlacklistDb.getInstance().entryLists.get(
                listId));
            profile.profile.save();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            changed = true;
        }
        catch (Exception e)
        {
            AppLog.info("Failed to add list");
        }
    }

    @Override
    public void onItemButtonClick(View v, final ProfileListEntry item)
    {
        switch (v.getId())
        {
            // The first row button opens the list's entries, using the profile id stored on the
            // entry itself.
            case R.id.btn_advanced1:
            {
                final Intent i = EntriesListActivity.createIntent(
                    ProfileListActivity.this, item.getListId(), item.item.profileId);
                startActivityForResult(i, 0xff01);
            }
            break;

            case R.id.btn_advanced2:
            {
                // A popup left over from an earlier press is dismissed first, and failures while
                // dismissing are ignored.
                if (popupMenu != null)
                {
                    try
                    {
                        popupMenu.dismiss();
                    }
                    catch (Exception e)
                    {}
                }

                popupMenu = new PopupMenuWindow(this, R.menu.menu_popup_list);
                // Marks the current action source: List maps to menu_list_actions, ProfileList to
                // menu_profile_list_actions, and anything else to menu_profile_actions. For
                // ProfileList the ternary first yields the profile item, which the next test
                // replaces.
                int id = item.getActionsFrom() == ListType.List ? R.id.menu_list_actions
                    : R.id.menu_profile_actions;
                if (item.getActionsFrom() == ListType.ProfileList)
                    id = R.id.menu_profile_list_actions;

                popupMenu.getMenu().findItem(id).setChecked(true);

                popupMenu.show(v);
                popupMenu.setOnMenuItemSelectedListener(new tiny.lib.misc.menu.OnMenuItemSelectedListener() {

                    @Override
                    public void onMenuItemSelected(MenuItem menuItem)
                    {
                        // The three source items save the entry, set changed and redraw; editing
                        // the action chain only opens another screen, so it clears this flag.
                        boolean refresh = true;

                        switch (menuItem.getItemId())
                        {
                            case R.id.menu_list_actions:
                                item.setActionsFrom(ListType.List);
                                break;

                            case R.id.menu_profile_actions:
                                item.setActionsFrom(ListType.Profile);
                                break;

                            case R.id.menu_profile_list_actions:
                                item.setActionsFrom(ListType.ProfileList);
                                break;

                            case R.id.menu_edit_actions:
                            {
                                // An entry whose chain id is below 1 gets one through
                                // ensureActionChain before the editor is opened with
                                // getActionChainId().
                                if (item.getActionChainId() < 1)
                                {
                                    item.ensureActionChain(DatabaseProvider.getDatabase());
                                }
                                Intent intent = ActionsChainActivity.createIntent(item.getProfileId(),
                                    item.getListId(), item.getActionChainId(), null);
                                ProfileListActivity.this.startActivityForResult(intent, 0xff02);
                                refresh = false;
                            }
                            break;
                        }

                        if (refresh)
                        {
                            item.item.save();
                            changed = true;
                            if (ProfileListActivity.this.adapter != null)
                                ProfileListActivity.this.adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
            break;
        }
    }

    /**
     * Returns true only when a showing popup was dismissed without error, and clears the field
     * then; a popup that isn't showing, or a failing dismiss, gives false.
     */
    private boolean dismissPopup()
    {
        if (popupMenu != null && popupMenu.isShowing())
        {
            try
            {
                popupMenu.dismiss();
                popupMenu = null;
                return true;
            }
            catch (Exception e)
            {}
        }

        return false;
    }

    @Override
    protected void onPause()
    {
        // Any open popup is closed when the screen is left.
        dismissPopup();

        // The flag is reset before sending, so one pause notifies PhoneManager once for all edits
        // since the last pause.
        if (changed)
        {
            changed = false;
            startService(PhoneManager.createActionIntent("config_changed"));
        }
        super.onPause();
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open popup; only when none was dismissed does the activity go back.
        // Exceptions are logged, not thrown.
        try
        {
            if (!dismissPopup())
                super.onBackPressed();
        }
        catch (Exception e)
        {
            AppLog.error("PLA.onBackPressed()", e);
        }
    }
}
