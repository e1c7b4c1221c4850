/*
 * Posts a status bar notification for a call or SMS, using a stored notification settings record
 * chosen by parameter key 3. checkCondition resolves the record, picks its call or SMS icon and
 * templates, formats them with the reason, builds the tap intent from the app's notification
 * action setting, and posts through NotificationHelper. The settings detail lists every stored
 * record in a spinner, and isDetailValid saves the selected id back to key 3. Adding a record
 * opens the settings editor with a runnable that refreshes the list and selects its last entry.
 */
package fennevio.apps.blacklist.actions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.notifications.NotificationHelper;
import fennevio.apps.blacklist.notifications.NotificationIcon;
import fennevio.apps.blacklist.cache.ActionChain;
import fennevio.apps.blacklist.cache.NotificationSettingsManager;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.RawActionChainItem;
import fennevio.apps.blacklist.db.raw.RawNotificationSettings;
import fennevio.apps.blacklist.phone.PhoneManager;
import fennevio.apps.blacklist.ui.LogActivity;
import fennevio.apps.blacklist.ui.MainActivity;
import fennevio.apps.blacklist.ui.NotificationSettingsActivity;
import fennevio.apps.blacklist.ui.renderers.SimpleSpinnerRenderer;

import java.util.ArrayList;
import java.util.List;

import tiny.lib.misc.app.ItemListAdapter;
import tiny.lib.misc.app.RenderContext;
import tiny.lib.misc.app.ViewHolderBase;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.utils.ItemList;

public class ActionNotification extends AbstractConditionalAction {
    private final NotificationSettingsManager notificationRepository = BlacklistDb.getInstance().notificationSettings;
    
    // falls back to the first stored settings when none was chosen
    private int getSettingsId(ActionParams actionParams) {
    	// Key 3 holds the chosen settings id. -1 means none was chosen, and triggers the fallback
    	// to the first stored record.
    	int id = actionParams.getInt( 3, -1 );
        if (id == -1) {
        	final ItemList<RawNotificationSettings> items = notificationRepository.getAll();
        	// With no stored records, the id stays -1.
        	if (items.size() > 0) {
        		id = items.get(0)._id;
        	}
        }
        return id;
    }

	@Override
	protected boolean checkCondition(Reason reason, ActionParams actionParams) {
		final int id = getSettingsId(actionParams);
		// With no matching record, nothing is posted and the method returns false.
		RawNotificationSettings notification = BlacklistDb.getInstance().notificationSettings.get( id );		
		
		if (notification == null) {
			return false;
		}

		Intent contentIntent;
        final Context context = BackgroundExecutor.getContext();
		// Opening the log is the default tap target. Only the three setting values checked below
		// replace it, and any other value keeps the log intent.
		contentIntent = LogActivity.createIntent(context);
		contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT makes each equal intent reuse one PendingIntent,
		// updating its extras rather than creating a new one.
		PendingIntent notificationIntent = PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		if ("open_program".equals( AppSettings.getNotificationAction())) {
			contentIntent = MainActivity.newIntent();
			contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notificationIntent = PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else if ("clear".equals( AppSettings.getNotificationAction())) {
			// The clear and none choices go to a service, so the PendingIntent is built with
			// getService instead of getActivity.
			contentIntent = PhoneManager.createActionIntent("ACTION_CLEAR_NOTIFICATIONS");
			notificationIntent = PendingIntent.getService(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else if ("none".equals( AppSettings.getNotificationAction())) {
			contentIntent = PhoneManager.createActionIntent("NONE");
			notificationIntent = PendingIntent.getService(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		// Call reasons use the call fields; every other reason type uses the SMS fields.
		final String icon = reason.type == ReasonType.Call ? notification.callIcon : notification.smsIcon;
		final String tickerTemplate = reason.type == ReasonType.Call ? notification.callTicker : notification.smsTicker;
		final String titleTemplate = reason.type == ReasonType.Call ? notification.callTitle : notification.smsTitle;
		final String messageTemplate = reason.type == ReasonType.Call ? notification.callMessage : notification.smsMessage;
		
        // Each template is expanded through the reason, so the title, ticker and message describe
        // this call or message.
        String ticker = reason.format(tickerTemplate);
        String title = reason.format(titleTemplate);
        String message = reason.format(messageTemplate);
        NotificationCompat.Builder			    builder;
        builder = new NotificationCompat.Builder(BackgroundExecutor.getContext());
        builder.setSmallIcon(NotificationIcon.fromKey(icon).resId);
        builder.setTicker(ticker);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setContentIntent(notificationIntent);

        // The notification is posted under the settings record's id and the reason type.
        NotificationHelper.getInstance().notifyReason(notification._id, reason.type, builder.getNotification());

		// Returns true once the notification has been posted.
		return true;
	}

	@Override
	protected View createPreviewDetail(Context context, ActionParams actionParams, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.action_empty_preview, parent, false);
		assert (view != null);
		final int id = getSettingsId(actionParams);
		// The id > 0 check skips the lookup when neither key 3 nor any stored record gives an id.
		RawNotificationSettings notification = id > 0 ? notificationRepository.get( id ) : null;
		
		if (notification == null) {
			// Without a settings record, the detail line is hidden rather than left empty.
			view.setVisibility(View.GONE);
		} else {
			((TextView) view).setText(notification.name);
			view.setVisibility(View.VISIBLE);
		}

		return view;
	}

	@Override
	public boolean runChain(Reason reason, ActionParams actionParams, List<RawActionChainItem> previousElems, ActionChain.Visitor visitor) {
		return false;
	}

	@Override
	public void addIconIds(ActionParams actionParams, ArrayList<Integer> list) {
		addIconId(R.drawable.ic_action_stat_notify, list);
	}
	
	private static class NotificationSpinnerRenderer extends SimpleSpinnerRenderer<RawNotificationSettings> {

		@Override
		protected void bindView(RenderContext<RawNotificationSettings> ctx, RawNotificationSettings model, ViewHolder holder) {
			holder.setText(holder.title, model.name);
		}

		@Override
		protected void bindDropDown(RenderContext<RawNotificationSettings> ctx, RawNotificationSettings model, DropDownHolder holder) {
			holder.setText(holder.title, model.name);
			holder.setVisible(holder.comment, false);
		}

		@Override
		public int getItemViewType(RenderContext<RawNotificationSettings> sctx, RawNotificationSettings item, int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount(RenderContext<RawNotificationSettings> sctx) {
			return 1;
		}        
	}

	private static class SettingsHolder extends ViewHolderBase 
								        implements View.OnClickListener, Spinner.OnItemSelectedListener {
		Spinner						spinner;
		ItemListAdapter<RawNotificationSettings>	adapter;
		View						addButton;
		View						editButton;
		int							selectedId = -1;
		
		public SettingsHolder(View view) {
			super(view);
					
			spinner = findView( R.id.sp_items );
			((TextView) findView( R.id.title )).setText( R.string.notification_type_label );
			addButton = findView( R.id.btn_add );
			editButton = findView( R.id.btn_edit );
			addButton.setOnClickListener( this );
			editButton.setOnClickListener( this );
			// The adapter is built once per holder, over all stored settings. Callers refresh it
			// with notifyDataSetChanged.
			adapter = new ItemListAdapter<RawNotificationSettings>(spinner.getContext(), BlacklistDb.getInstance().notificationSettings.getAll(), 0, new NotificationSpinnerRenderer());
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(this);
		}
		
		public void selectSettings(RawNotificationSettings settings) {
			// The position comes from a fresh getAll list, so it relies on that list having the
			// same order as the adapter's.
			spinner.setSelection( BlacklistDb.getInstance().notificationSettings.getAll().indexOf(settings) );
			selectedId = settings != null ? settings._id : -1;
		}
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			final RawNotificationSettings settings = adapter.getItem(position);			
			// Any stored record can be edited.
			setVisible(editButton, settings != null);
			selectedId = settings != null ? settings._id : -1;
		}

	    @Override
	    public void onNothingSelected(AdapterView<?> arg0) {			
			setVisible(editButton, false);
	    }
		
		// selects the last item once a new settings entry has been added
		Runnable refreshRunnable = new Runnable() {			
			@Override
			public void run() {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					// Selects the adapter's last item as the newly added record, after the list
					// has been refreshed.
					selectSettings(adapter.getItem( adapter.getCount() - 1 ) );
				}
			}
		};
		
		@Override
		public void onClick(View view) {
			final Context context = spinner.getContext();
			final int id = view.getId();
			if (id == R.id.btn_edit) {
				if (selectedId >= 1) {
					context.startActivity( NotificationSettingsActivity.createIntent(selectedId, null) );
				}
			} else if (id == R.id.btn_add) {
				// A -1 id opens the editor for a new record, and refreshRunnable is handed along
				// with it.
				context.startActivity( NotificationSettingsActivity.createIntent(-1, refreshRunnable) );
			}
		}
	}

	@Override
	protected View createSettingsDetail(Context context, ActionParams actionParams, View view, ViewGroup group) {
		final SettingsHolder h = SettingsHolder.obtain(SettingsHolder.class, view, context, group, R.layout.action_spinner_settings);
		h.adapter.notifyDataSetChanged();
		// A reused holder keeps the selection it already has rather than resetting it from key 3.
		if (h.selectedId != -1) {
			h.selectSettings(notificationRepository.get( h.selectedId ) );
		} else {			
			h.selectSettings( notificationRepository.get( getSettingsId(actionParams) ) );
		}
		return h.rootView;
	}

	@Override
	protected boolean isDetailValid(ActionParams actionParams, View view) {
		final SettingsHolder h = SettingsHolder.fromView(view);
		// Saves the spinner choice, -1 when nothing is selected, and always accepts the detail.
		actionParams.setInt(3, h.selectedId);
		return true;
	}

}
