/*
 * Edits one notification-settings record: its name plus an icon, ticker, title and message for
 * calls and for SMS. onCreate loads the record by the "item_id" extra. If there is none, it covers
 * the form with a white overlay and asks for a name, creating and saving a record on Add and
 * finishing otherwise. bindFields copies the record into the views, both at creation and on every
 * onResume. onPause copies the views back, saves, and then runs the static onFinished callback
 * that createIntent stored. Both icon spinners share one IconAdapter over
 * NotificationIcon.getAll().
 */
package fennevio.apps.blacklist.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.RawNotificationSettings;
import fennevio.apps.blacklist.notifications.NotificationIcon;
import fennevio.apps.blacklist.ui.base.DialogHelper;
import fennevio.apps.blacklist.ui.base.PasswordBaseActivity;

import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.annotations.InjectView;
import tiny.lib.misc.app.DialogUtils;
import tiny.lib.misc.app.ItemListAdapter;
import tiny.lib.misc.app.ItemRenderer;
import tiny.lib.misc.app.RenderContext;
import tiny.lib.misc.app.ViewHolderBase;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.misc.utils.StringUtils;

/**
 * Activity for displaying notification settings
 */
@InjectLayout(value = "R.layout.notification_settings_activity")
public class NotificationSettingsActivity extends PasswordBaseActivity {

    /**
     * The title and icon views are looked up during construction, so they exist once the holder is
     * built on the inflated row.
     */
    private static class Holder extends ViewHolderBase {

        TextView title = (TextView) findView(R.id.title);
        ImageView icon = (ImageView) findView(R.id.icon);

        public Holder(View target) {
            super(target);
        }
    }

    private static class IconViewBinder implements ItemRenderer<NotificationIcon> {

        private final String label;

        public IconViewBinder(String label) {
            this.label = label;
        }

        @Override
        public View createView(RenderContext<NotificationIcon> ctx, NotificationIcon data,
                               ViewGroup parent, int flags) {

            final View view = ctx.getInflater().inflate(R.layout.notification_icon_item, parent, false);
            // The holder is not kept here; bindView gets it back from the view through
            // ViewHolderBase.fromView.
            new Holder(view);

            return view;
        }

        @Override
        public void bindView(RenderContext<NotificationIcon> ctx, NotificationIcon data, int position,
                             View view, int state, int flags) {
            Holder holder = (Holder) ViewHolderBase.fromView(view);

            // With flag bit 2 clear, the label is shown and no minimum height is set. With it set,
            // the title is hidden and the row gets a minimum height of 50.
            if ((flags & 2) == 0) {
                holder.setText(holder.title, label);
                holder.rootView.setMinimumHeight(0);
            } else {
                holder.setVisible(holder.title, false);
                holder.rootView.setMinimumHeight(50);
            }

            holder.icon.setImageResource(data.resId);
        }

        @Override
        public int getViewTypeCount(RenderContext<NotificationIcon> ctx) {
            // One view type.
            return 1;
        }

        @Override
        public int getItemViewType(RenderContext<NotificationIcon> ctx, NotificationIcon data,
                             int position) {
            // Every row has view type 0.
            return 0;
        }

    }

    private static class IconAdapter extends ItemListAdapter<NotificationIcon> {

        public IconAdapter(Context context, String label) {
            super(context, NotificationIcon.getAll(), 0, new IconViewBinder(label));
        }

        /**
         * Looks the icon up in a fresh getAll() list, and returns -1 when the icon is not in it.
         */
        public int positionOf(NotificationIcon icon) {
            return NotificationIcon.getAll().indexOf(icon);
        }
    }

    @InjectView(value = "R.id.name")
    private EditText etName;

    @InjectView(value = "R.id.call_icon")
    private Spinner spCallIcon;

    @InjectView(value = "R.id.call_ticker")
    private EditText etCallTicker;

    @InjectView(value = "R.id.call_title")
    private EditText etCallTitle;

    @InjectView(value = "R.id.call_message")
    private EditText etCallMessage;

    @InjectView(value = "R.id.sms_icon")
    private Spinner spSmsIcon;

    @InjectView(value = "R.id.sms_ticker")
    private EditText etSmsTicker;

    @InjectView(value = "R.id.sms_title")
    private EditText etSmsTitle;

    @InjectView(value = "R.id.sms_message")
    private EditText etSmsMessage;

    /**
     * Null until the record is loaded or created; bindFields and onPause do nothing while it is
     * null.
     */
    private RawNotificationSettings settings;

    private View overlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result stays RESULT_CANCELED; nothing in this class changes it.
        setResult(RESULT_CANCELED);
        getActionBarView().setTitle("Notification type");

        // Without the extra the id is -1; a null result from get is handled by the creation branch
        // below.
        int entryId = getIntent().getIntExtra("item_id", -1);
        settings = BlacklistDb.getInstance().notificationSettings.get(entryId);

        // One adapter instance, labelled "Icon ", backs both spinners.
        IconAdapter iconAdapter = new IconAdapter(this, "Icon ");
        spCallIcon.setAdapter(iconAdapter);
        spSmsIcon.setAdapter(iconAdapter);

        if (settings == null) {
            DialogUtils.InputListener name_enter_listener = new DialogUtils.InputListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, String value) {

                    // A record is created only for Add with a name that is not blank after
                    // trimming, e.g. "  Work " becomes "Work". Cancel or a blank name finishes the
                    // activity.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        value = value.trim();
                        if (!StringUtils.isEmpty(value)) {
                            settings = BlacklistDb.getInstance().notificationSettings.create();
                            settings.name = value;

                            // The record is saved before binding, so it exists in the database
                            // even if the user leaves right away.
                            settings.save();

                            bindFields();

                            return;
                        }
                    }

                    finish();
                }
            };

            // The white full-window overlay hides the empty form while the name dialog is open;
            // bindFields sets it to GONE.
            overlay = new View(this);
            overlay.setBackgroundColor(Color.WHITE);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            getWindow().addContentView(overlay, lp);

            DialogHelper.createInputDialog(R.string.add_notification_settings_title,
                    0,
                    "",
                    R.string.add_notification_settings_hint,
                    false,
                    name_enter_listener,
                    new int[]{R.string.add, R.string.cancel}
            ).show();
        } else {
            bindFields();
        }
    }

    private void selectIcon(Spinner spinner, String key) {
        IconAdapter adapter = (IconAdapter) spinner.getAdapter();
        if (adapter != null) {
            spinner.setSelection(adapter.positionOf(NotificationIcon.fromKey(key)));
        }
    }


    /**
     * Falls back to the default icon when nothing is selected; the value stored is the icon's
     * toString().
     */
    private String getSelectedIconName(Spinner spinner) {
        NotificationIcon icon = (NotificationIcon) spinner.getSelectedItem();
        if (icon == null)
            icon = NotificationIcon.getDefault();

        return icon.toString();
    }

    /**
     * Called from onCreate and again from every onResume, so the views are reloaded from the
     * record each time the screen resumes.
     */
    private void bindFields() {
        if (settings == null)
            return;

        if (overlay != null)
            overlay.setVisibility(View.GONE);


        getActionBarView().setSubTitle(settings.name);

        etName.setText(settings.name);

        selectIcon(spCallIcon, settings.callIcon);
        etCallTicker.setText(settings.callTicker);
        etCallTitle.setText(settings.callTitle);
        etCallMessage.setText(settings.callMessage);

        selectIcon(spSmsIcon, settings.smsIcon);
        etSmsTicker.setText(settings.smsTicker);
        etSmsTitle.setText(settings.smsTitle);
        etSmsMessage.setText(settings.smsMessage);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindFields();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, not only when finishing, so the record is saved and onFinished runs
        // each time. Exceptions thrown by onFinished are swallowed.
        if (settings != null) {
            settings.name = etName.getText().toString();

            settings.callIcon = getSelectedIconName(spCallIcon);
            settings.callTicker = etCallTicker.getText().toString();
            settings.callTitle = etCallTitle.getText().toString();
            settings.callMessage = etCallMessage.getText().toString();

            settings.smsIcon = getSelectedIconName(spSmsIcon);
            settings.smsTicker = etSmsTicker.getText().toString();
            settings.smsTitle = etSmsTitle.getText().toString();
            settings.smsMessage = etSmsMessage.getText().toString();

            settings.save();

            if (onFinished != null)
                try {
                    onFinished.run();
                } catch (Exception e) {
                }
        }
    }

    /**
     * Static and shared by all instances: the latest createIntent call sets it, and nothing in
     * this class clears it.
     */
    private static Runnable onFinished;

    /**
     * Stores the callback in the static field as a side effect, then returns an intent carrying
     * the id under "item_id".
     */
    public static Intent createIntent(int id, Runnable onFinished) {
        final Intent intent = IntentUtils.createIntent(NotificationSettingsActivity.class);
        intent.putExtra("item_id", id);
        NotificationSettingsActivity.onFinished = onFinished;
        return intent;
    }

}
