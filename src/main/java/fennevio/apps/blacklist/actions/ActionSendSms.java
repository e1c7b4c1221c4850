/*
 * Sends an SMS built from a stored template when a rule fires, and supplies the preview line and
 * settings screen for it. Slot 4 holds the template id and slot 3 an optional recipient; an empty
 * recipient means replying to the number that triggered the rule. The send happens inside
 * checkCondition, which returns true only after SmsManager has been asked to send. On the settings
 * screen, SettingsHolder mirrors the spinner choice in selectedId, and isDetailValid copies that
 * value and the recipient text back into the params.
 */
package fennevio.apps.blacklist.actions;

import android.content.Context;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.ActionChain;
import fennevio.apps.blacklist.cache.SmsTemplateCache;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.RawActionChainItem;
import fennevio.apps.blacklist.db.raw.RawSmsTemplate;
import fennevio.apps.blacklist.ui.SmsTemplatesActivity;
import fennevio.apps.blacklist.ui.renderers.SimpleSpinnerRenderer;

import java.util.ArrayList;
import java.util.List;

import tiny.lib.log.AppLog;
import tiny.lib.misc.app.ItemListAdapter;
import tiny.lib.misc.app.RenderContext;
import tiny.lib.misc.app.ViewHolderBase;
import tiny.lib.misc.utils.ItemList;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.phone.contacts.NumberUtils;

public class ActionSendSms extends AbstractConditionalAction {
    /**
     * Taken from the database singleton when the action is constructed, which ActionRegistry does
     * at class load, so the database instance must already be available then.
     */
    private final SmsTemplateCache templates;

    public ActionSendSms() {
        templates = BlacklistDb.getInstance().smsTemplates;
    }

    /**
     * Returns slot 4 if it is set. Only -1 triggers the fallback to the first cached template, and
     * with no templates -1 comes back. Example: slot unset and templates with ids 7 and 9 gives 7.
     */
    private int readTemplateId(ActionParams parms) {
        int selected = parms.getInt(4, -1);

        if (selected == -1) {
            ItemList<RawSmsTemplate> templates = this.templates.getAll();
            if (templates.size() > 0) {
                selected = templates.get(0)._id;
            }
        }

        return selected;
    }

    @Override
    protected boolean checkCondition(final Reason reason, ActionParams params) {
        int id = readTemplateId(params);
        // Ids below 1 mean there is no usable template, as in the -1 result from an unset slot
        // with an empty cache.
        if (id < 1) {
            return false;
        }

        String to = readRecipient(params);
        AppLog.verbose("ActionSendSms to=%s", to);

        // Only the first part's flag is consulted; a reason without an sms, such as a call, passes
        // this check.
        if (reason.sms != null && !reason.sms.parts.isEmpty() && reason.sms.parts.get(0).isBlocked()) {
            return false; /// do not send sms when messaging with blocked numbers
        }

        // An empty configured recipient falls back to the triggering number, normalized first; a
        // number NumberUtils rejects stops the send.
        if (StringUtils.isEmpty(to)) {
            final String number = reason.number;
            AppLog.verbose("ActionSendSms to=%s", number);
            if (!NumberUtils.isPhoneNumber(number)) {
                return false; /// no sms if number is not valid
            }

            to = NumberUtils.normalize(number);
        }

        AppLog.verbose("ActionSendSms to=%s", to);

        // An id whose template no longer exists yields null, and nothing is sent.
        RawSmsTemplate rt = BlacklistDb.getInstance().smsTemplates.get(id);
        if (rt == null) {
            return false;
        }

        // The template text is expanded against the reason; an empty result sends nothing.
        final String body = reason.format(rt.text);
        if (StringUtils.isEmpty(body)) {
            return false;
        }

        final SmsManager smsManager = SmsManager.getDefault();
        // divideMessage splits the body by the per-message length limit. More than one part needs
        // the multipart call; otherwise the unsplit body goes out as one message. The sent and
        // delivery intents are null, so no outcome is reported back.
        final ArrayList<String> parts = smsManager.divideMessage(body);

        if (parts.size() > 1) {
            smsManager.sendMultipartTextMessage(to, null, parts, null, null);
        } else {
            smsManager.sendTextMessage(to, null, body, null, null);
        }

        return true;
    }

    @Override
    protected View createPreviewDetail(Context context, ActionParams params, View view, ViewGroup parent) {
        // Reuses a recycled view if one is given; the cast below requires the view to be a
        // TextView.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.action_empty_preview, parent, false);
        }
        assert view != null;

        final int id = readTemplateId(params);
        RawSmsTemplate rt = null;
        // Only positive ids are looked up; otherwise the preview shows " [empty]" in place of the
        // template text.
        if (id > 0) {
            rt = templates.get(id);
        }

        String to = readRecipient(params);
        // A blank recipient is shown as the localized send-to-caller text, matching
        // checkCondition's fallback to the triggering number.
        if (StringUtils.isEmpty(to)) {
            to = context.getString(R.string.send_sms_to_caller);
        }

        ((TextView) view).setText(context.getString(R.string.send_sms_action_preview_format, to, rt == null ? " [empty]" : rt.text));
        view.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    protected View createSettingsDetail(Context context, ActionParams parms, View view, ViewGroup parent) {
        final SettingsHolder holder = SettingsHolder.obtain(SettingsHolder.class, view, context, parent, R.layout.action_spinner_settings);
        // The adapter is refreshed before the stored choice is applied, so the spinner position is
        // taken from the current template list.
        holder.templateAdapter.notifyDataSetChanged();
        // Through readTemplateId, an unset slot preselects the first template. An id with no
        // template gives null, which selectTemplate records as selectedId -1.
        holder.selectTemplate(templates.get(readTemplateId(parms)));
        holder.recipientInput.setText(readRecipient(parms));
        return holder.rootView;
    }

    @Override
    protected boolean isDetailValid(ActionParams parms, View view) {
        final SettingsHolder holder = SettingsHolder.fromView(view);

        // Stores whatever selectedId holds, including -1, and the recipient text as typed; no
        // value is rejected.
        parms.setInt(4, holder.selectedId);
        parms.setString(3, holder.recipientInput.getText().toString());

        return true;
    }

    private String readRecipient(ActionParams parms) {
        return StringUtils.emptyIfNull(parms.getString(3));
    }

    @Override
    public boolean runChain(Reason reason, ActionParams parms, List<RawActionChainItem> items, ActionChain.Visitor visitor) {
        return false;    /// never run chain
    }

    @Override
    public void addIconIds(ActionParams parms, ArrayList<Integer> list) {
        addIconId(R.drawable.ic_action_stat_send_sms, list);
    }

    /**
     * Spinner renderer that shows each template's full text, hides the dropdown comment line and
     * uses a single view type.
     */
    private static class TemplateSpinnerRenderer extends SimpleSpinnerRenderer<RawSmsTemplate> {
        @Override
        protected void bindView(RenderContext<RawSmsTemplate> ctx, RawSmsTemplate template, ViewHolder holder) {
            holder.setText(holder.title, template.text);
        }

        @Override
        protected void bindDropDown(RenderContext<RawSmsTemplate> ctx, RawSmsTemplate template, DropDownHolder holder) {
            holder.setText(holder.title, template.text);
            holder.setVisible(holder.comment, false);
        }

        @Override
        public int getItemViewType(RenderContext<RawSmsTemplate> context, RawSmsTemplate data, int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount(RenderContext<RawSmsTemplate> context) {
            return 1;
        }
    }

    /**
     * Binds the settings layout: add and edit buttons, recipient input and template spinner. It
     * keeps selectedId in step with the spinner so isDetailValid can read the choice directly.
     */
    private static class SettingsHolder extends ViewHolderBase
        implements View.OnClickListener, AdapterView.OnItemSelectedListener {
        /**
         * -1 means no template chosen; real ids are 1 or more, which the edit-button guard relies
         * on.
         */
        int selectedId = -1;

        View addButton;
        View editButton;

        EditText recipientInput;
        Spinner templateSpinner;
        ItemListAdapter<RawSmsTemplate> templateAdapter;

        public SettingsHolder(View v) {
            super(v);

            recipientInput = findView(R.id.edit_text);
            templateSpinner = findView(R.id.sp_items);

            ((TextView) findView(R.id.title)).setText(R.string.send_sms_template_label);
            findView(R.id.frame).setVisibility(View.VISIBLE);

            addButton = findView(R.id.btn_add);
            editButton = findView(R.id.btn_edit);

            addButton.setOnClickListener(this);
            editButton.setOnClickListener(this);

            // Filled from the cache when the holder is created; later changes reach the spinner
            // only through the notifyDataSetChanged calls.
            templateAdapter = new ItemListAdapter<RawSmsTemplate>(templateSpinner.getContext(),
                BlacklistDb.getInstance().smsTemplates.getAll(),
                0, new TemplateSpinnerRenderer());

            templateSpinner.setAdapter(templateAdapter);
            templateSpinner.setOnItemSelectedListener(this);
        }

        /**
         * Moves the spinner to the template's index in the cache list and records its id. The
         * spinner's own selection callback may then reset selectedId from the adapter item.
         */
        public void selectTemplate(RawSmsTemplate template) {
            templateSpinner.setSelection(
                BlacklistDb.getInstance().smsTemplates.getAll().indexOf(template));
            selectedId = template != null ? template._id : -1;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // Edit is offered only when an actual template sits at the selected position.
            RawSmsTemplate tmpl = templateAdapter.getItem(position);
            setVisible(editButton, tmpl != null);
            selectedId = tmpl != null ? tmpl._id : -1;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            // Only hides the edit button; selectedId keeps its last value.
            setVisible(editButton, false);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_edit:
                    // Skips the -1 sentinel so the editor never opens without a template.
                    if (selectedId >= 1) {
                        SmsTemplatesActivity.showEditDialog(BlacklistDb.getInstance().
                            smsTemplates.get(selectedId), onEditFinished);
                    }
                    break;

                case R.id.btn_add:
                    // A null template opens the dialog for creating a new one.
                    SmsTemplatesActivity.showEditDialog(null, onAddFinished);
                    break;
            }
        }

        /**
         * After an edit only the list is redrawn; the selection and selectedId stay on the same
         * template.
         */
        Runnable onEditFinished = new Runnable() {
            @Override
            public void run() {
                if (templateAdapter != null) {
                    templateAdapter.notifyDataSetChanged();
                }
            }
        };

        Runnable onAddFinished = new Runnable() {
            @Override
            public void run() {
                if (templateAdapter != null) {
                    templateAdapter.notifyDataSetChanged();
                    // Selects the adapter's last item, so a template appended to the list becomes
                    // the current choice.
                    selectTemplate(templateAdapter.getItem(templateAdapter.getCount() - 1));
                }
            }
        };
    }
}
