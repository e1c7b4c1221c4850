/*
 * Shows the stored SMS templates in a list and lets the user add, edit or delete them. Every edit
 * path (list tap, the row's edit button, context-menu Rename, the add button) first suspends the
 * loader's updates and then opens the dialog built by showEditDialog. That dialog's callback saves
 * the text and runs refresher to resume updates and redraw. Delete goes straight to the database
 * and only redraws. onCreate wires up the loader, adapter and renderer, and the other handlers
 * rely on those fields being set.
 */
package fennevio.apps.blacklist.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.RawSmsTemplate;
import fennevio.apps.blacklist.ui.base.DialogHelper;
import fennevio.apps.blacklist.ui.base.PasswordListActivity;
import fennevio.apps.blacklist.ui.base.ViewHolders;
import fennevio.apps.blacklist.ui.renderers.BaseEntryRenderer;

import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.app.ItemListAdapter;
import tiny.lib.misc.app.RenderContext;
import tiny.lib.misc.app.DialogUtils;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.misc.utils.LazyList;
import tiny.lib.misc.utils.StringUtils;

/**
 * Lists the SMS templates kept in the sms_templates table. Adding, tapping or renaming opens a
 * text dialog, and the lazy list's updates stay suspended until the dialog's callback runs
 * refresher.
 */
@InjectLayout(layout = "R.layout.generic_list_activity")
public class SmsTemplatesActivity extends PasswordListActivity implements
        ViewHolders.ItemClickListener<RawSmsTemplate> {

    /**
     * Draws the rows from loader; the context menu and click handlers look up the template by row
     * position here.
     */
    ItemListAdapter<RawSmsTemplate> adapter;
    /**
     * Shared with refresher, which resumes the updates the edit handlers suspend.
     */
    LazyList<RawSmsTemplate> loader;

    // Resumes list updates and refreshes the view once an edit dialog is closed
    Runnable refresher = new Runnable() {
        @Override
        public void run() {
            if (loader != null)
                loader.resumeUpdates();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionBar.setTitle(R.string.sms_templates_title);
        this.actionBar.setMenu(R.menu.menu_default);

        loader = BlacklistDb.getInstance().smsTemplates.getAll();
        // The renderer is fetched back after construction so its button clicks reach
        // onItemButtonClick on this activity.
        adapter = new ItemListAdapter<RawSmsTemplate>(SmsTemplatesActivity.this, loader,
                0, new SmsTemplateRenderer());
        ((SmsTemplateRenderer)adapter.getRenderer()).setViewHolderListener(this);

        // Registering the activity makes a long press on a row call onCreateContextMenu below.
        getListView().setOnCreateContextMenuListener(this);
        setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Stays suspended until refresher, passed below, runs from the dialog callback.
        if (loader != null)
            loader.suspendUpdates();

        showEditDialog(adapter.getItem(position), refresher);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {

        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.menu_generic_entry, menu);

        AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
        RawSmsTemplate e = adapter.getItem(info.position);
        // Templates with a send-SMS action keep Rename but get Delete disabled, so they cannot be
        // removed from this menu.
        if (e != null) {
            if (e.hasSendSmsAction())
                menu.findItem(R.id.menu_delete).setEnabled(false);
        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only menus raised from list rows carry AdapterContextMenuInfo with a row position; other
        // items fall through to super.
        if (item != null && item.getMenuInfo() != null) {
            if (item.getMenuInfo() instanceof AdapterContextMenuInfo) {

                AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();

                switch (item.getItemId()) {
                    case R.id.menu_rename:
                        if (loader != null)
                            loader.suspendUpdates();
                        showEditDialog(adapter.getItem(info.position), refresher);
                        break;
                    case R.id.menu_delete:
                        final BlacklistDb db = BlacklistDb.getInstance();
                        // No dialog is involved, so updates are not suspended; the row is deleted
                        // and the list redrawn at once.
                        db.smsTemplates.delete(adapter.getItem(info.position));
                        adapter.notifyDataSetChanged();
                        break;
                }
            }
        }
        // The parent's result is returned even when the item was handled above.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onActionItemClick(MenuItem item) {
        super.onActionItemClick(item);
        // Action-bar items and plain button clicks share handleAction by view or item id.
        handleAction(item.getItemId());
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        handleAction(v.getId());
    }

    @Override
    public void onItemButtonClick(View v, RawSmsTemplate item) {
        if (loader != null)
            loader.suspendUpdates();

        showEditDialog(item, refresher);
    }

    /**
     * Only btn_add is acted on; any other id does nothing here.
     */
    private void handleAction(int id) {
        switch (id) {
            case R.id.btn_add:
                if (loader != null)
                    loader.suspendUpdates();
                // A null item tells showEditDialog to create a new template on save.
                showEditDialog(null, refresher);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws every time the activity comes back to the foreground.
        adapter.notifyDataSetChanged();
    }

    public static Intent newIntent() {
        return IntentUtils.createIntent(SmsTemplatesActivity.class);
    }

    /**
     * Static, so it needs no activity instance. With a null item the dialog shows the add title,
     * empty text and an Add button. Otherwise it shows the change title, the item's text and a
     * Save button. onDone runs after any button press, Cancel included.
     */
    public static void showEditDialog(final RawSmsTemplate item, final Runnable onDone) {

        // Positive label first, then Cancel.
        final int[] btns = new int[] {
                item == null ? R.string.add : R.string.save, R.string.cancel
        };

        DialogHelper.createTemplateDialog(item == null ? R.string.add_sms_template_title :
                R.string.change_sms_template_title, 0, item == null ? "" : item.text,
                R.string.change_sms_template_hint, true, new DialogUtils.InputListener() {
            public void onClick(DialogInterface dialog, int which, String value) {
                // Nothing is saved on Cancel or when the text is empty, so clearing an existing
                // template's text and pressing Save leaves it unchanged.
                if (which == DialogInterface.BUTTON_POSITIVE && !StringUtils.isEmpty(value)) {
                    // A new row is created only at save time, so a cancelled add leaves nothing
                    // behind.
                    final RawSmsTemplate e = item == null ?
                            BlacklistDb.getInstance().smsTemplates.create() : item;
                    e.text = value;
                    e.save();
                }
                // Runs whatever the outcome, so updates suspended before opening the dialog are
                // always resumed.
                if (onDone != null)
                    onDone.run();
            }
        }, btns).show();
    }

    /**
     * Shows the template text as the title, with an edit icon on button 1. Clicks reach
     * onItemButtonClick through the listener set in onCreate.
     */
    private static class SmsTemplateRenderer extends BaseEntryRenderer<RawSmsTemplate> {

        @Override
        protected void bindViewHolder(RenderContext<RawSmsTemplate> rc, RawSmsTemplate itm, int pos,
                                View v, ViewHolders.GenericEntryViewHolder<RawSmsTemplate> vh, int state,
                                int flags) {
            // Row title is the full template text; button 1 carries the edit icon.
            vh.setTitle(itm.text);
            vh.setButton1Icon(R.drawable.ic_edit);
        }
    }
}
