/*
 * Editor screen for one item of an action chain, opened through one of the two createIntent
 * factories, one for an existing item id and one for a new action type. onCreate loads the chain,
 * optional profile and list from BlacklistDb, then fetches the item or builds an unsaved one.
 * onResume asks the item's Action to build the settings view inside frame. Save, cancel, Back and
 * menu clicks all go through handleButtonClick, and the result code is RESULT_OK only after a
 * successful save.
 */
package fennevio.apps.blacklist.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.actions.Action;
import fennevio.apps.blacklist.actions.ActionRegistry;
import fennevio.apps.blacklist.actions.ActionType;
import fennevio.apps.blacklist.cache.ActionChain;
import fennevio.apps.blacklist.cache.EntryList;
import fennevio.apps.blacklist.cache.ProfileListManager;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.RawActionChainItem;
import fennevio.apps.blacklist.ui.base.PasswordBaseActivity;
import fennevio.apps.blacklist.ui.controls.TooltipView;

import tiny.lib.log.AppLog;
import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.annotations.InjectView;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.sorm.DatabaseProvider;

@InjectLayout(value = "R.layout.action_settings_activity")
public class ActionSettingsActivity extends PasswordBaseActivity {
    
    @InjectView(value = "R.id.btn_cancel")
    private Button btnCancel;
    @InjectView(value = "R.id.btn_save")
    private Button btnSave;
    @InjectView(value = "R.id.frame")
    private ViewGroup frame;
    @InjectView(value = "R.id.frame_buttons")
    private View frameButtons;
    @InjectView(value = "R.id.tooltip_view")
    TooltipView tooltipView;
    
    private ActionChain chain;
    /**
     * Passed unchanged to the Action when building and saving the settings view.
     */
    private int[] chainsPath;
    private EntryList list;
    private ProfileListManager profile;
    private ViewGroup emptyView;
    private View currentView;
    private Action action;
    private RawActionChainItem item;
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        emptyView = (ViewGroup) findView(android.R.id.empty);
        
        // Set first, so any early finish below reports a cancel.
        setResult(RESULT_CANCELED);
        final BlacklistDb db = BlacklistDb.getInstance();
        
        final int profileId = getIntExtra("profile_id", -1);
        // Only positive ids are looked up; the factories send -1 for a missing profile or list,
        // and 0 is ignored too.
        if (profileId > 0)
            profile = db.profiles.get(profileId);
        
        final int listId = getIntExtra("list_id", -1);
        if (listId > 0)
            list = db.entryLists.get(listId);
        
        final int chainId = getIntent().getIntExtra("chain_id", -1);
        final int itemId = getIntent().getIntExtra("item_id", -1);
        final int actionType = getIntent().getIntExtra("action_type", -1);
        chainsPath = getIntent().getIntArrayExtra("chains_path");
        
        // A chain id plus either an item id or an action type is required. For example, the
        // item-id factory called with itemId -1 sends no action type, so both read -1 and the
        // screen closes.
        if (chainId == -1 || (itemId == -1 && actionType == -1)) {
            finish();
            return;
        }
        
        chain = db.actionChains.get(chainId);
        
        if (chain != null) {
            if (itemId != -1) {
                item = chain.getItem(itemId);
                // Existing items hide the save and cancel buttons; Back saves them instead.
                frameButtons.setVisibility(View.GONE);
            } else {
                // A new item exists only in memory until saveItem adds it to the chain, so isNew
                // stays true until then.
                item = new RawActionChainItem();
                item.chainId = chainId;
                item.actionType = ActionType.fromCode(actionType);
                frameButtons.setVisibility(View.VISIBLE);
                tooltipView.dismiss();
            }
        }
        if (item != null)
            action = ActionRegistry.getAction(item.actionType);
        
        // Finishing inside onCreate makes Android skip onResume, which would otherwise dereference
        // action.
        if (chain == null || item == null)
            finish();
        else {
            getActionBarView().setMenu(R.menu.menu_help);
            updateTitles();
        }
    }
    
    private void updateTitles() {
        // Chooses the add or edit title by isNew and inserts the action's label.
        final int titleResId = item.isNew() ? R.string.action_settings_title_add : R.string.action_settings_title;
        actionBar.setTitle(getString(titleResId, getString(item.actionType.getLabel())));
        
        String subTitle = null;
        // Subtitle precedence is a public chain's name, then the profile (with the list when both
        // are set), then the list alone; with none of these, null is passed.
        if (chain != null && chain.chain.isPublic) {
            subTitle = getString(R.string.action_settings_subtitle_actions_set, chain.chain.name);
        } else if (profile != null) {
            if (list == null)
                subTitle = getString(R.string.action_settings_subtitle_profile, profile.profile.name);
            else
                subTitle = getString(R.string.action_settings_subtitle_profile_list,
                        list.list.name, profile.profile.name);
        } else if (list != null)
            subTitle = getString(R.string.action_settings_subtitle_list, list.list.name);
        getActionBarView().setSubTitle(subTitle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The current view is handed back so the Action can reuse it; the frame is rebuilt only
        // when a different view is returned.
        View v = action.createViewWithIds(this, item, currentView, frame, chainsPath);
        if (v != currentView) {
            frame.removeAllViews();
            if (v != null)
                frame.addView(v);
            currentView = v;
        }
        
        // With no settings view, the frame is hidden and the empty view is shown in its place.
        if (currentView != null) {
            frame.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            frame.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onBackPressed() {
        try {
            if (item != null) {
                // Back discards a new item and saves an existing one; once item is cleared,
                // default Back handling applies.
                handleButtonClick(item.isNew() ? R.id.btn_cancel : R.id.btn_save);
            } else
                super.onBackPressed();
        } catch (final Exception ex) {
            // Exceptions are logged and swallowed, so the activity stays open.
            AppLog.error("ASA.onBackPressed()", ex);
        }
    }
    
    @Override
    public void onClick(final View v) {
        super.onClick(v);
        handleButtonClick(v.getId());
    }
    
    private void handleButtonClick(final int id) {
        switch (id) {
            // item is cleared before finish, so a later Back cannot save or delete it again.
            // Settings the action rejects keep the editor open.
            case R.id.btn_save:
                if (!saveItem())
                    break;
                setResult(RESULT_OK);
                item = null;
                finish();
                break;
            case R.id.btn_cancel:
                // Cancel on an item already stored deletes it from the chain; a new item was never
                // stored, so nothing is removed.
                if (item != null && !item.isNew())
                    chain.deleteItem(item);
                setResult(RESULT_CANCELED);
                item = null;
                finish();
                break;
        }
    }
    
    @Override
    public void onActionItemClick(final MenuItem menuItem) {
        super.onActionItemClick(menuItem);
        
        handleButtonClick(menuItem.getItemId());
    }
    
    private boolean saveItem() {
        if (item != null) {
            // The view's settings are written into the item first; if the Action rejects them,
            // nothing is stored. Without a view, the item is saved as it stands.
            if (currentView != null && !action.saveSettingsWithIds(item, currentView, chainsPath))
                return false;
            // New items are inserted through the chain with the shared database; existing rows are
            // updated in place.
            if (item.isNew())
                chain.addItem(DatabaseProvider.getDatabase(), item);
            else
                item.save();
        }
        return true;
    }
    
    @Override
    public Uri getHelpUri() {
        // The help address is built from the action type's toString, lowercased, after the
        // action_settings_ prefix.
        return Uri.parse("help://action_settings_" + item.actionType.toString().toLowerCase());
    }
    
    /**
     * Factory for editing a stored item. No action type is put, so onCreate reads -1 for it and
     * relies on item_id.
     */
    public static Intent createIntent(final ProfileListManager profile, final EntryList list,
            final int chainId, final int[] chainsPath, final int itemId) {
        
        final Intent intent = IntentUtils.createIntent(ActionSettingsActivity.class);
        intent.putExtra("chain_id", chainId);
        intent.putExtra("item_id", itemId);
        intent.putExtra("chains_path", chainsPath);
        // A null profile or list becomes -1, which onCreate skips.
        intent.putExtra("profile_id", (profile == null) ? -1 : profile.profile._id);
        intent.putExtra("list_id", (list == null) ? -1 : list.list._id);
        
        return intent;
    }
    
    /**
     * Factory for adding a new item. item_id is absent and reads as -1, and the type's typeCode is
     * decoded in onCreate through ActionType.fromCode.
     */
    public static Intent createIntent(final ProfileListManager profile, final EntryList list,
            final int chainId, final int[] chainsPath, final ActionType actionType) {
        
        final Intent intent = IntentUtils.createIntent(ActionSettingsActivity.class);
        intent.putExtra("chain_id", chainId);
        intent.putExtra("action_type", actionType.typeCode);
        intent.putExtra("chains_path", chainsPath);
        intent.putExtra("profile_id", (profile == null) ? -1 : profile.profile._id);
        intent.putExtra("list_id", (list == null) ? -1 : list.list._id);
        
        return intent;
    }
}
