package fennevio.apps.blacklist.ui.base;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.ui.HelpActivity;
import fennevio.apps.blacklist.ui.NumberTestActivity;
import fennevio.apps.blacklist.utils.LifecycleStubs;
import fennevio.apps.blacklist.utils.NumberUtils2;

import tiny.lib.misc.actionbar.ActionBarListener;
import tiny.lib.misc.actionbar.ActionBarView;
import tiny.lib.misc.app.BaseActivity;
import tiny.lib.misc.app.DialogUtils;
import tiny.lib.misc.utils.BroadcastUtils;

public class PasswordBaseActivity 
extends BaseActivity
implements ActionBarListener, BroadcastUtils.Receiver.Listener
{
	/**
	 * Screen-off receiver registered in onCreate; onDestroy releases it so the broadcast stops
	 * reaching a destroyed activity.
	 */
	private BroadcastUtils.Receiver screenOffReceiver;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		// Must come before super.onCreate so the theme applies to what the superclass creates.
		AppSettings.applyTheme( this );
		super.onCreate( savedInstanceState );		
		// Called after super.onCreate because it reads actionBar; subclasses can override it to
		// set the bar up differently.
		setupActionBar();
		screenOffReceiver = BroadcastUtils.Receiver.register( this, this, Intent.ACTION_SCREEN_OFF );
	}

	protected void setupActionBar() 
	{
		// With no action bar, the back and action-item listeners are never attached.
		if( actionBar != null )
		{
			actionBar.setOnBackClickListener( this );
			actionBar.setIcon( R.drawable.ic_ab_logo );
			actionBar.setIconVisible( false );
			actionBar.setOnActionClickListener( this );
		}		
	}

	protected void checkPassword()
	{
		// Content stays invisible unless a branch below makes it visible or the dialog accepts the
		// password.
		contentView.setVisibility( View.INVISIBLE );

		if( AppSettings.isPasswordEnabled() )
		{
			DialogHelper.attach( this );
			// Matching "password_ex" value counts as already authenticated, so no dialog is shown.
			if( getExtraString( "password_ex" ) == null || !getExtraString( "password_ex" ).equals( AppSettings.getPassword() ) )
			{
				DialogHelper.createPasswordDialog( R.string.password_protect_title, R.string.msg_enter_password, null, false, new DialogUtils.InputListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which, String result )
					{
						// Any answer other than the exact stored password, including null, closes
						// the activity.
						if( result == null || !result.equals( AppSettings.getPassword() ) )
							finish();
						else
						{
							contentView.setVisibility( View.VISIBLE );
						}
					}

				}, new int[] { R.string.ok } ).show();
			}
			else
			{
				contentView.setVisibility( View.VISIBLE );
			}
		}
		else
		{
			contentView.setVisibility( View.VISIBLE );
		}
	}

	protected ActionBarView getActionBarView() 
	{
		return actionBar;
	}

	@Override
	public void onClick(View v)
	{
		switch( v.getId() )
		{

		// action bar back button
		case -1:
			finish();
			break;

		default:
			super.onClick( v );
			break;
		}
	}

	@Override
	public void onActionItemClick( MenuItem item )
	{
		switch( item.getItemId() )
		{
		case R.id.menu_help:
			startActivity( HelpActivity.createIntent( getHelpUri() ) );
			break;

		case R.id.menu_test_number:
			startActivity( NumberTestActivity.createIntent() );
			break;

		case R.id.menu_about:
			startActivity( HelpActivity.createIntent( Uri.parse( "help://about" ) ) );
			break;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		NumberUtils2.onResume( this );
	}

	public Uri getHelpUri()
	{
		return Uri.parse( "help://" + getClass().getSimpleName() ); 
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Called after super.onStart, while onStop calls its counterpart before super.onStop.
		LifecycleStubs.onStart( this );
	}

	@Override 
	protected void onStop()
	{
		LifecycleStubs.onStop( this );
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		if( screenOffReceiver != null )
			screenOffReceiver.unregister( this );

		super.onDestroy();
	}

	@Override
	public void onReceive( BroadcastUtils.Receiver receiver, Context context, Intent intent )
	{
		// Finishing here means the activity is closed, not just hidden, whenever the screen turns
		// off with the setting on.
		if( AppSettings.isLockOnScreenOff() )
			finish();
	}

}
