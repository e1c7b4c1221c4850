/*
 * Decides how a blacklisted call, SMS or MMS is handled, and edits the option keys that drive that
 * decision. execute and runChain both dispatch on the reason type. The handlers choose a block
 * mode from the options, possibly overridden by a per-number call counter or an SMS content match,
 * then apply it to the reason. Only the handlers reached from execute write log rows.
 * createPreview and addIconIds summarise the options. createViewWithIds loads them into a
 * SettingsHolder and saveSettingsWithIds writes the holder back. Reading the SMS mode through
 * getSmsMode can itself rewrite options 2 and 13.
 */
package fennevio.apps.blacklist.actions;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.ActionChain;
import fennevio.apps.blacklist.cache.CallCounter;
import fennevio.apps.blacklist.db.raw.EntryType;
import fennevio.apps.blacklist.db.raw.RawActionChainItem;
import fennevio.apps.blacklist.db.raw.RawItemType;
import fennevio.apps.blacklist.db.raw.RawLogItem;
import fennevio.apps.blacklist.phone.CallBlockMode;
import fennevio.apps.blacklist.phone.PhoneManager;
import fennevio.apps.blacklist.phone.SmsBlockMode;
import fennevio.apps.blacklist.ui.spinner.ItemSpinnerAdapter;
import fennevio.apps.blacklist.ui.controls.GroupPanel;
import fennevio.apps.blacklist.utils.NumberEntry;

import java.util.ArrayList;
import java.util.List;

import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.app.ViewHolderBase;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.ui.preference.meta.MetaCheckBoxPreference;
import tiny.lib.ui.preference.meta.MetaPreference;
import tiny.lib.ui.preference.meta.MetaSliderPreference;
import tiny.lib.ui.preference.meta.MetaTimeSliderPreference;
import tiny.lib.ui.preference.widgets.TimeSlider;

public class ActionBlock extends BaseAction
{
	/*
	 * Option keys used below:
	 * 1 call mode, 2 SMS mode, 3 log calls, 4 log SMS, 5 advanced call conditions,
	 * 6 advanced call mode, 7 advanced interval (min), 8 advanced call times,
	 * 9 SMS content filter type (0 off, 1 contains, 2 regex), 10 content filter string,
	 * 11 SMS by content mode, 12 log SMS by content, 13 SMS mode migration flag,
	 * 14 MMS mode, 15 log MMS
	 */
	
	@Override
	public boolean execute(Reason reason, ActionParams opts)
	{
		// Silent reasons, and any reason type other than Call or Sms, leave the reason untouched
		// and report false.
		if(reason.silent ==  false)
		{
			switch (reason.type)
			{				
				case Call:
				{
					return handleCallWithLog(reason, opts);
				}
				case Sms:
				{
					return handleSmsWithLog(reason, opts);
				}
			}
		}


		return false;  
	}
	
	/**
	 * Dispatches exactly like execute, but through handleCall and handleSms, which never write a
	 * log row or send the notification intent.
	 */
	@Override
	public boolean runChain(Reason reason, ActionParams opts, List<RawActionChainItem> chainItems, ActionChain.Visitor visitor)
	{
		if(reason.silent ==  false)
		{
			switch (reason.type)
			{				
				case Call:
				{
					return handleCall(reason, opts);
				}
				case Sms:
				{
					return handleSms(reason, opts);
				}
			}
		}


		return false;  
	}
	
	private SmsBlockMode getSmsMode(ActionParams ao)
	{
		// Content filtering counts as active for any non-zero filter type; a missing key reads as
		// 0 (off).
		final int sbcFilterType = ao.getInt(9, 0);
		
		final SmsBlockMode blockMode = SmsBlockMode.fromValue(ao.getInt(2, SmsBlockMode.Block.value));
		
		if(sbcFilterType != 0)
		{
			// The migration runs only when all three hold: filter on, plain mode Block, content
			// mode Block, and key 13 still at its default 10. It then stores None under key 2 and
			// 2 under key 13, so later reads see key 13 != 10 and skip it. Because createPreview
			// and addIconIds also call this method, merely showing the action can perform the
			// write.
			if(blockMode == SmsBlockMode.Block)
			{
				// one-time migration: with a blocking content filter the plain SMS mode becomes None
				if(getSmsByContentMode(ao) == SmsBlockMode.Block && ao.getInt(13, 10) == 10)
				{
					ao.setInt(2, SmsBlockMode.None.value);
					ao.setInt(13, 2);
					return SmsBlockMode.None;
				}
			}
		}
		
		return blockMode;
	}
	
	private SmsBlockMode getMmsMode(ActionParams ao)
	{		
		// A missing MMS mode defaults to Block, like the SMS modes.
		return SmsBlockMode.fromValue(ao.getInt(14, SmsBlockMode.Block.value));
	}
		
	private SmsBlockMode getSmsByContentMode(ActionParams ao)
	{		
		return SmsBlockMode.fromValue(ao.getInt(11, SmsBlockMode.Block.value));		
	}
	
	private CallBlockMode getCallMode(ActionParams ao)
	{
		// A missing call mode defaults to Hangup, while the advanced (over-limit) mode below
		// defaults to Allow.
		return CallBlockMode.fromValue(ao.getInt(1, CallBlockMode.Hangup.value));
	}			
	
	private CallBlockMode getAdvancedCallMode(ActionParams action)
	{
		return CallBlockMode.fromValue(action.getInt(6, CallBlockMode.Allow.value));
	}	
	
	private boolean handleSms(Reason reason, ActionParams opts)
	{
		SmsBlockMode mode = getSmsMode(opts);
			
		// A content match replaces the plain mode with the mode from key 11; a non-match keeps the
		// plain mode.
		final boolean bySbcAllowed = (opts.getInt(9, 0) != 0);
		
		if(bySbcAllowed)
		{
			if(matchesSmsContent(reason, opts))
			{
				mode = getSmsByContentMode(opts);
			}
		}
		
		// None means this action makes no decision, so it reports false and leaves the reason as
		// it was.
		if(mode == SmsBlockMode.None)
		{
			return false;  
		}
		
		switch(mode)
		{
			case Block: reason.blockSms(); break;
			case Allow: reason.allowSms(); break;
		}

		return true;
	}
	
	
	private boolean handleSmsWithLog(Reason reason, ActionParams opts)
	{
		// MMS reads its mode and log flag from keys 14 and 15 and is never put through the content
		// filter.
		final boolean isMms = reason.sms.isMms;
		
		SmsBlockMode mode;		
		boolean shouldLog;
		
		// SMS
		if(isMms)
		{
			mode = getMmsMode(opts);
			shouldLog = opts.getBoolean(15, true);
		}
		else
		{
			mode = getSmsMode(opts);
			shouldLog = opts.getBoolean(4, true);
		}
		
		// режим по-содержимому 		
		final boolean bySbcAllowed = (!isMms && (opts.getInt(9, 0) != 0));
		
		if(bySbcAllowed)
		{			
			if(matchesSmsContent(reason, opts))
			{	
				mode = getSmsByContentMode(opts);				
				// On a content match the log flag switches to key 12 together with the mode, so
				// the by-content rule controls its own logging.
				shouldLog = opts.getBoolean(12, true);
			}
		}
	
		if(mode == SmsBlockMode.None)
		{
			return false;  
		}
		
		switch(mode)
		{
			// Allowed messages are never logged; only a Block decision writes a log row, and only
			// when the selected log flag is set.
			case Allow: reason.allowSms(); break;
			
			case Block:
			{
				reason.blockSms();
				
				if(shouldLog)
				{
					writeLog(reason);
				}
				
				break;
			}			
		}
		

		return true;						
	}
	
	private boolean matchesSmsContent(Reason reason, ActionParams ao)
	{
		// The default 1 is not reached from the handlers, since both call this only after reading
		// key 9 as non-zero.
		int sbcFilterType = ao.getInt(9, 1);
		final String keysStr = ao.getString(10);
		
		final String smsBody = ( reason.sms.body != null ? reason.sms.body : "" );				
		
		// use regexp
		if(sbcFilterType == 2)
		{
			try 
			{
				// String.matches needs the whole body to match, so pattern "win" fails on "you
				// win" while ".*win.*" succeeds. An invalid pattern throws and is caught, which
				// counts as no match.
				return smsBody.matches(keysStr);
			}
			catch (Exception e) {}
			
			return false;
		}
		else // use simple
		{
			// multiple filters support
			String[] filterStrings = new String[]{keysStr};
			
			// A comma-separated key string is tested entry by entry; for "loan, prize" the second
			// entry is trimmed to "prize" before comparing.
			if(keysStr.contains(","))
			{
				filterStrings = StringUtils.split(",", keysStr);	
			}
									
			for(String filter : filterStrings)
			{					
				// An empty entry, such as the middle of "a,,b", matches only a message whose body
				// is empty.
				if(StringUtils.isEmpty(filter))
				{
					if(StringUtils.isEmpty(reason.sms.body))
					{
						return true;
					}
				}
				else
				{
					// The match is a case-insensitive substring test: filter " Prize " matches
					// body "You WON a prize".
					if(smsBody.toLowerCase().contains(filter.trim().toLowerCase()))
					{
						return true;
					}
				}
												
			}
			
			return false;
		}
	}
	
	private int getAdvancedCallInterval(ActionParams ao)
	{
		// The interval is stored in minutes; when key 7 is absent the default comes from a
		// resource integer, and the time-limit setting mirrors it.
		return ao.getInt(7, BackgroundExecutor.getResources().getInteger(R.integer.def_advanced_call_interval));
	}
	
	private int getAdvancedCallTimes(ActionParams ao)
	{
		return ao.getInt(8, BackgroundExecutor.getResources().getInteger(R.integer.def_advanced_call_times));
	}
	
	private boolean isAdvancedCallBlock(ActionParams ao)
	{
		return ao.getBoolean(5, false);
	}
	
	private boolean handleCall(Reason reason, ActionParams ao)
	{		
		CallBlockMode mode = getCallMode(ao);
			
		// Counting applies only when advanced conditions are on and the caller number is
		// non-empty, so calls without a number always use the plain mode. CallCounter.forNumber
		// keys the counter by number, and both call handlers share it.
		if (isAdvancedCallBlock(ao) && !StringUtils.isEmpty(reason.number))
		{		
			final CallCounter cc = CallCounter.forNumber(reason.number);
			
			// reached, use another mode
			if(cc.isLimitReached(getAdvancedCallInterval(ao), getAdvancedCallTimes(ao)))
			{							
				mode = getAdvancedCallMode(ao);				
				cc.recordCall();
			}		
			else
			{
				// check is last call within interval				
				if(cc.isLastCallWithin(getAdvancedCallInterval(ao)))
				{
					// limit not reached, just record call
					cc.recordCall();
				}
				else
				{
					// interval passed, start counting again
					cc.reset();
					// When the previous call falls outside the interval the counter restarts, so
					// this call becomes the first one in a new window.
					cc.recordCall();
				}
			}
		}
		
		
		if(mode == CallBlockMode.None)
		{
			return false;  
		}

		// The chosen mode, plain or over-limit, is applied to the reason; every mode except None
		// ends here with true.
		reason.handleCall(mode);		
		
		return true;						
	}
	
	
	/**
	 * Repeats handleCall's counter logic step for step and adds logging afterwards; a change to
	 * the counting rules has to be made in both methods.
	 */
	private boolean handleCallWithLog(Reason reason, ActionParams ao)
	{		
		CallBlockMode mode = getCallMode(ao);
		
		if (isAdvancedCallBlock(ao) && !StringUtils.isEmpty(reason.number))
		{		
			final CallCounter cc = CallCounter.forNumber(reason.number);
			
			// reached, use another mode
			if(cc.isLimitReached(getAdvancedCallInterval(ao), getAdvancedCallTimes(ao)))
			{							
				mode = getAdvancedCallMode(ao);				
				cc.recordCall();
			}		
			else
			{
				// check is last call within interval				
				if(cc.isLastCallWithin(getAdvancedCallInterval(ao)))
				{
					// limit not reached, just record call
					cc.recordCall();
				}
				else
				{
					// interval passed, start counting again
					cc.reset();
					cc.recordCall();
				}
			}
		}
		
		
		if(mode == CallBlockMode.None)
		{
			return false;  
		}

		reason.handleCall(mode);		
		
		// Allowed calls return before logging; any other applied mode is logged when key 3 is set
		// (default true).
		if(mode == CallBlockMode.Allow)
		{
			return true;
		}
		
		// log if required 
		
		if(ao.getBoolean(3, true))
		{
			writeLog(reason);
		}
		
		return true;						
	}
	
	private void writeLog(Reason reason)
	{						
		// Log call				
		
		final RawLogItem logItem = new RawLogItem();		
		// New rows carry the current time and start as unread.
		logItem.date = System.currentTimeMillis();		
		logItem.itemType = RawItemType.fromItemKind(reason.type); 
		logItem.number = reason.number;
		logItem.isReaded = false; // not readed by default
		// Requires reason.profile.profile and reason.listEntry.list.list to be non-null; a missing
		// link throws here, before anything is saved.
		logItem.reasonProfile = reason.profile.profile.name;									
		logItem.reasonList = reason.listEntry.list.list.name;
		
		
		if(reason.type == ReasonType.Sms)
		{
			// Only SMS rows store the message body; call rows leave data unset.
			logItem.data = reason.sms.body;					
		}	
								
		final NumberEntry contact = reason.getInfo();		
		logItem.cachedName = contact.number;
		logItem.cachedType = contact.note;
												
		// The group key comes from the same NumberEntry that fills the cached name and type
		// fields.
		logItem.groupKey = contact.getMatchKey();

		// set 'no gen name' if contact is custom
		
		if(reason.contact != null && reason.contact.entry != null)
		{						
			// A custom name is kept only for number-type entries whose name was not generated.
			if(reason.contact.entry.isGenName == false && reason.contact.entry.type.equals(EntryType.Number))
			{
				logItem.noGenName = reason.contact.entry.name;
			}
		}			
		
		logItem.save();
		
		// The notification-update intent is sent after the row is saved.
		BackgroundExecutor.sendIntent(PhoneManager.createActionIntent("ACTION_UPDATE_NOFTIFICATION"));		
	}
		
	private static class PreviewHolder extends ViewHolderBase
	{
		TextView blockDescrView;
		TextView logDescrView;
		
		public PreviewHolder(View v)
		{
			super(v);

			blockDescrView = findView(R.id.block_descr);
			logDescrView = findView(R.id.log_descr);			
		}
		
		String getStatusText(boolean available, boolean active)
		{
			// When the mode does not block, logging does not apply, so the text is the "none"
			// string whatever the log flag says; otherwise it is yes or no.
			int resId = R.string.none;
			
			if(available)
			{
				resId = ((active) ? R.string.yes : R.string.no);
			}
			
			return rootView.getContext().getString(resId);
		}
	}
	
	
	@Override
	public View createPreview(Context context, ActionParams ao, View view,	ViewGroup container)
	{ 
		PreviewHolder holder = ViewHolderBase.obtain(PreviewHolder.class, view, context, container, R.layout.action_block_preview);
				
		CallBlockMode callMode = getCallMode(ao);
		// Only the call and SMS modes appear in the preview; MMS and the content-filter settings
		// are not shown.
		SmsBlockMode smsMode = getSmsMode(ao);
		
		String callStr = context.getString(callMode.titleResId);
		String smsStr = context.getString(smsMode.titleResId);
		
		holder.blockDescrView.setText(context.getString(R.string.action_block_preview_block_format, callStr, smsStr));
		
		String callLogStatus = holder.getStatusText(callMode.isBlocking(), ao.getBoolean(3, true));
		String smsLogStatus = holder.getStatusText(smsMode.isBlocking(), ao.getBoolean(4, true));
						
		holder.logDescrView.setText(context.getString(R.string.action_block_preview_log_format, callLogStatus, smsLogStatus));

		return holder.rootView;
	}
		

	
	/**************************************************************************
	 * UI
	 */	
	
	private static class SettingsHolder extends ViewHolderBase implements AdapterView.OnItemSelectedListener
	{
		/**
		 * Field initialisers run right after super(v) and before the constructor body, so these
		 * findView calls already have the root view.
		 */
		Spinner callActionSpinner = findView(R.id.sp_call_action);
		Spinner smsActionSpinner = findView(R.id.sp_sms_action);
		Spinner mmsActionSpinner = findView(R.id.sp_mms_action);
		
		CheckBox callLogCheckBox = findView(R.id.cb_log_call);
		CheckBox smsLogCheckBox = findView(R.id.cb_log_sms);
		CheckBox mmsLogCheckBox = findView(R.id.cb_log_mms);
		
		ItemSpinnerAdapter<CallBlockMode> callActionAdapter; 
		ItemSpinnerAdapter<CallBlockMode> advancedCallAdapter;
		
		ItemSpinnerAdapter<SmsBlockMode> smsActionAdapter;
		ItemSpinnerAdapter<SmsBlockMode> smsByContentAdapter;
		ItemSpinnerAdapter<SmsBlockMode> mmsActionAdapter;
		
		Spinner smsByContentSpinner;
		TextView smsByContentLabel;
		
		MetaTimeSliderPreference callIntervalSlider;
		MetaSliderPreference callTimesSlider;
		Spinner advancedCallSpinner;		
		
		MetaCheckBoxPreference advancedConditionsCheck;
		GroupPanel advancedConditionsPanel;
		
		TextView advancedBlockTypeLabel;
		
		
		
		GroupPanel smsByContentGroup;	
		
		MetaCheckBoxPreference smsByContentEnable;
		EditText smsByContentFilter;
		CheckBox logSmsByContentCheck;
		
		MetaCheckBoxPreference smsUseRegexCheck;
		
		public SettingsHolder(View v)
		{				
			super(v);
			
			// Each spinner gets its own adapter over every enum value. onItemSelected and
			// saveSettingsWithIds turn the selected item id back into a mode with fromValue, so
			// these adapters must report the mode value as the item id.
			callActionAdapter = new ItemSpinnerAdapter<CallBlockMode>(v.getContext(), CallBlockMode.values());
			advancedCallAdapter = new ItemSpinnerAdapter<CallBlockMode>(v.getContext(), CallBlockMode.values());
			smsActionAdapter = new ItemSpinnerAdapter<SmsBlockMode>(v.getContext(), SmsBlockMode.values());
			smsByContentAdapter = new ItemSpinnerAdapter<SmsBlockMode>(v.getContext(), SmsBlockMode.values());
			mmsActionAdapter = new ItemSpinnerAdapter<SmsBlockMode>(v.getContext(), SmsBlockMode.values());
					
			callActionSpinner.setAdapter(callActionAdapter);
			smsActionSpinner.setAdapter(smsActionAdapter);
			mmsActionSpinner.setAdapter(mmsActionAdapter);
			
			// SMS by content
			
			smsByContentSpinner= findView(R.id.sp_sms_by_content_action);
			
			smsByContentSpinner.setAdapter(smsByContentAdapter);
			
			smsByContentLabel = findView(R.id.sms_by_content_action_label);
						
			// These four spinners control a log checkbox; advancedCallSpinner has no log checkbox
			// and gets no listener.
			callActionSpinner.setOnItemSelectedListener(this);
			smsActionSpinner.setOnItemSelectedListener(this);
			mmsActionSpinner.setOnItemSelectedListener(this);
			smsByContentSpinner.setOnItemSelectedListener(this);
	
			callIntervalSlider = findView(R.id.pref_advanced_call_interval);		
			callTimesSlider = findView(R.id.pref_advanced_call_times);
				
			advancedCallSpinner = findView(R.id.sp_call_advanced_action);					
			advancedCallSpinner.setAdapter(advancedCallAdapter);
			
			advancedConditionsCheck = findView(R.id.cb_advanced_conditions);
			advancedConditionsPanel = findView(R.id.adv_conditions_view);
			
			advancedBlockTypeLabel = findView(R.id.tv_adv_block_type);
			
			
			smsByContentGroup = findView(R.id.sms_by_content_group);	
			smsByContentEnable = findView(R.id.sms_by_content_enable);
			smsByContentFilter = findView(R.id.sms_by_content_filter);
			logSmsByContentCheck = findView(R.id.cb_log_sms_by_content);
			
			smsUseRegexCheck = findView(R.id.sms_use_regex);			

			// Binds the visibility of the filter text, description, regex option, by-content
			// spinner, label and by-content log checkbox to the content-filter toggle.
			smsByContentEnable.addBinding(smsByContentFilter, MetaPreference.visibilityBinder);
			smsByContentEnable.addBinding(findView(R.id.sms_by_content_desc), MetaPreference.visibilityBinder);
			
			smsByContentEnable.addBinding(smsUseRegexCheck, MetaPreference.visibilityBinder);						
			smsByContentEnable.addBinding(smsByContentSpinner, MetaPreference.visibilityBinder);
			smsByContentEnable.addBinding(smsByContentLabel, MetaPreference.visibilityBinder);
			
															
			smsByContentEnable.addBinding(logSmsByContentCheck, MetaPreference.visibilityBinder);						
		}
		

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			// Any parent not matched below falls back to the call log checkbox, with enableCb left
			// true.
			CheckBox cbForLog = callLogCheckBox;
			boolean enableCb = true;  

			if(parent == callActionSpinner)
			{
				CallBlockMode newMode = CallBlockMode.fromValue((int)id);

				enableCb = newMode.isBlocking();
				cbForLog = callLogCheckBox;
			}
			else if(parent == smsActionSpinner || parent == mmsActionSpinner || parent == smsByContentSpinner)
			{			
				SmsBlockMode newMode = SmsBlockMode.fromValue((int)id);
				enableCb = newMode.isBlocking();				
				

				if(parent == smsByContentSpinner)
				{
					cbForLog = logSmsByContentCheck;
				}
				else
				{
					cbForLog = (parent == smsActionSpinner) ? smsLogCheckBox : mmsLogCheckBox;
				}								
			}

			// save last state
			if(cbForLog.isEnabled())
			{
				parent.setTag(cbForLog.isChecked());
			}
			else
			{
				cbForLog.setChecked((Boolean)parent.getTag());
			}

			// turn ON/OFF accordingly
			cbForLog.setEnabled(enableCb);

			// turn OFF checkbox if spinner turned off  
			if(!enableCb)
			{
				// A non-blocking mode always leaves its log box unchecked and disabled.
				cbForLog.setChecked(false);
			}			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}		
	}
	
	
	
	
	@Override
	public View createViewWithIds(Context context, ActionParams ao, View view,	ViewGroup container, int[] changedFlags)
	{
		SettingsHolder holder = ViewHolderBase.obtain(SettingsHolder.class, view, context, container, R.layout.action_block_settings);

		CallBlockMode callMode = getCallMode(ao);
		SmsBlockMode smsMode = getSmsMode(ao);
		SmsBlockMode mmsMode = getMmsMode(ao);
		SmsBlockMode sbcMode = getSmsByContentMode(ao);
		
		
		// Log checkboxes are set first, so the tags copied from them below hold the stored log
		// flags.
		holder.callLogCheckBox.setChecked(ao.getBoolean(3, true));
		holder.smsLogCheckBox.setChecked(ao.getBoolean(4, true));
		holder.mmsLogCheckBox.setChecked(ao.getBoolean(15, true));
		
		holder.logSmsByContentCheck.setChecked(ao.getBoolean(12, true));
						
		holder.callActionSpinner.setTag(holder.callLogCheckBox.isChecked());
		holder.callActionSpinner.setSelection(holder.callActionAdapter.indexOf(callMode));

		holder.smsActionSpinner.setTag(holder.smsLogCheckBox.isChecked());
		holder.smsActionSpinner.setSelection(holder.smsActionAdapter.indexOf(smsMode));
				
		holder.mmsActionSpinner.setTag(holder.mmsLogCheckBox.isChecked());
		holder.mmsActionSpinner.setSelection(holder.mmsActionAdapter.indexOf(mmsMode));

		
		holder.smsByContentSpinner.setSelection(holder.smsByContentAdapter.indexOf(sbcMode)); 
		
		// Advanced
		
		CallBlockMode advancedMode = getAdvancedCallMode(ao);
	
		// The by-content spinner's tag mirrors its log checkbox, as the other three spinners' tags
		// do.
		holder.smsByContentSpinner.setTag(holder.logSmsByContentCheck.isChecked());				
		holder.advancedCallSpinner.setSelection(holder.advancedCallAdapter.indexOf(advancedMode));
		
		holder.callTimesSlider.setPosition(ao.getInt(8, holder.getResources().getInteger(R.integer.def_advanced_call_times)));
		
		holder.callIntervalSlider.setType(TimeSlider.Type.MinToHour);	
		// Minutes become milliseconds for the slider: a stored 5 gives 300000. This default of 5
		// differs from the resource default used by getAdvancedCallInterval.
		holder.callIntervalSlider.setTime(ao.getInt(7, 5) * 60 * 1000L /* min to milisec */);
		
		holder.advancedConditionsCheck.addBinding(holder.advancedCallSpinner, MetaCheckBoxPreference.enabledBinder);
		holder.advancedConditionsCheck.addBinding(holder.callTimesSlider, MetaCheckBoxPreference.enabledBinder);
		holder.advancedConditionsCheck.addBinding(holder.callIntervalSlider, MetaCheckBoxPreference.enabledBinder);
		holder.advancedConditionsCheck.addBinding(holder.advancedBlockTypeLabel, MetaCheckBoxPreference.enabledBinder);
		
		holder.smsByContentEnable.addBinding(holder.smsByContentSpinner, MetaCheckBoxPreference.enabledBinder);		
		holder.smsByContentEnable.addBinding(holder.logSmsByContentCheck, MetaCheckBoxPreference.enabledBinder);
		holder.smsByContentEnable.addBinding(holder.smsByContentFilter, MetaCheckBoxPreference.enabledBinder);
		holder.smsByContentEnable.addBinding(holder.smsUseRegexCheck, MetaCheckBoxPreference.enabledBinder);
		
				
	
		holder.advancedConditionsCheck.setChecked(ao.getBoolean(5, false));	
		
		// The panel and these controls are set directly from the loaded check state, in addition
		// to the enabled bindings above.
		holder.advancedConditionsPanel.setExpanded(holder.advancedConditionsCheck.isChecked());
		holder.advancedCallSpinner.setEnabled(holder.advancedConditionsCheck.isChecked());
		holder.callTimesSlider.setEnabled(holder.advancedConditionsCheck.isChecked());
		
		// filter state
		
		final int filterType = ao.getInt(9, 0);
		
		// The stored filter type maps onto two checkboxes: 0 means both off, 1 means enabled
		// without regex, 2 means both on. Any other value leaves them as they were.
		if(filterType == 0)
		{
			holder.smsByContentEnable.setChecked(false);
			holder.smsUseRegexCheck.setChecked(false);
		}
		else if (filterType == 1)
		{
			holder.smsByContentEnable.setChecked(true);
			holder.smsUseRegexCheck.setChecked(false);	
		}
		else if (filterType == 2)
		{
			holder.smsByContentEnable.setChecked(true);
			holder.smsUseRegexCheck.setChecked(true);	
		}
		
		holder.smsByContentFilter.setText(ao.getString(10));
														
		return holder.rootView;		
	}	
		
	@Override
	public boolean saveSettingsWithIds(ActionParams ao, View view, int[] changedFlags)
	{
		final SettingsHolder holder = ViewHolderBase.fromView(view);				
		
				
		// Selected item ids are the mode values, as arranged by the adapters in SettingsHolder.
		final CallBlockMode callMode = CallBlockMode.fromValue((int)holder.callActionSpinner.getSelectedItemId());
		final SmsBlockMode smsMode = SmsBlockMode.fromValue((int)holder.smsActionSpinner.getSelectedItemId());
		final SmsBlockMode mmsMode = SmsBlockMode.fromValue((int)holder.mmsActionSpinner.getSelectedItemId());
		
		final CallBlockMode advancedMode = CallBlockMode.fromValue((int)holder.advancedCallSpinner.getSelectedItemId());
		final SmsBlockMode sbcMode = SmsBlockMode.fromValue((int)holder.smsByContentSpinner.getSelectedItemId());
		
		ao.setInt(1, callMode.value);		
		ao.setInt(2, smsMode.value);
		ao.setInt(14, mmsMode.value);
		
		
		// A log flag is saved only for a blocking mode. For non-blocking modes onItemSelected
		// forces the box unchecked, and skipping the write keeps the previously stored choice.
		if(callMode.isBlocking())
		{
			ao.setBoolean(3, holder.callLogCheckBox.isChecked());
		}
		
		if(smsMode.isBlocking())
		{
			ao.setBoolean(4, holder.smsLogCheckBox.isChecked());
		}		
		
		if(mmsMode.isBlocking())
		{
			ao.setBoolean(15, holder.mmsLogCheckBox.isChecked());
		}
		
		
		// Advanced
						
		ao.setInt(6, advancedMode.value); 
		
		ao.setInt(8, holder.callTimesSlider.getPosition());
		// Milliseconds go back to whole minutes by integer division, so 90000 ms stores 1.
		ao.setInt(7, (int)(holder.callIntervalSlider.getTime() / (60 * 1000) /* milisec to min */));
				
		ao.setInt(11, sbcMode.value);
		
		if(sbcMode.isBlocking())
		{
			ao.setBoolean(12, holder.logSmsByContentCheck.isChecked());
		}
		
		ao.setBoolean(5, holder.advancedConditionsCheck.isChecked());
		
		// With the content toggle off the type is 0 even if the regex box is still checked;
		// otherwise it is 1, or 2 with regex.
		int newFilterType = 0;
		
		// toggle isn't check, all other disable too
		if(holder.smsByContentEnable.isChecked())
		{
			newFilterType = 1;
			
			// regexp checked
			if(holder.smsUseRegexCheck.isChecked())
			{
				newFilterType = 2;
			}
		}
						
		ao.setInt(9, newFilterType);
		
		if(holder.smsByContentFilter.getText() != null)
		{
			// The filter string is stored trimmed; matchesSmsContent trims each comma-separated
			// entry again when matching.
			ao.setString(10, holder.smsByContentFilter.getText().toString().trim());
		}
				
		return true; 
	} 
	
	/*
	 * icon resources for the configured call and SMS modes
	 */	

	@Override
	public void addIconIds(ActionParams opts, ArrayList<Integer> resultArray)
	{
		// None adds no call icon; Allow adds the allow icon, and any other call mode adds the
		// block icon.
		CallBlockMode callMode = getCallMode(opts);
		// blocking - resource if block, allow of not
		if(callMode != CallBlockMode.None)
		{					
			addIconId((callMode != CallBlockMode.Allow) ? 
					R.drawable.ic_action_stat_block_call : 
					R.drawable.ic_action_stat_allow_call, resultArray);						
		}
		
		
		// Reading the SMS mode here can trigger the migration in getSmsMode; None adds no SMS
		// icon, and MMS mode is not represented.
		SmsBlockMode smsMode = getSmsMode(opts);
		
		// SMS. blocking - resource if block, allow of not
		if(smsMode != SmsBlockMode.None)
		{
			addIconId((smsMode != SmsBlockMode.Allow) ? 
					R.drawable.ic_action_stat_block_sms : 
					R.drawable.ic_action_stat_allow_sms, resultArray);
		}				
	}			
}
