/*
 * Broadcast receiver built on StartupReceiver that reacts to three actions after the base class
 * has seen each broadcast. After boot it starts the config_changed service intent flagged
 * is_on_boot and the WMsgService preload. For an outgoing call to the configured dial-launch
 * number it opens the password screen and cancels the call. The check-package action opens the
 * market listing for the key package, or, if the key is installed, dismisses notification 17 and
 * opens MainActivity. onDaemonStarted also starts config_changed, flagged daemon_started.
 */
package fennevio.apps.blacklist.phone;

import android.content.Context;
import android.content.Intent;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.notifications.NotificationHelper;
import fennevio.apps.blacklist.ui.MainActivity;

import tiny.lib.log.AppLog;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.phone.daemon.service.StartupReceiver;
import tiny.lib.wmsg.WMsgService;

public class EventsReceiver extends StartupReceiver {
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        super.onReceive(context, intent);
        
        // A null intent gives a null action, which matches none of the branches below.
        final String action = (intent != null) ? intent.getAction() : null;
        
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            AppLog.debug("BasePhoneDaemonBroadcastReceiver.ACTION_BOOT_COMPLETED!");
            // The config_changed action intent from PhoneManager goes to startService with
            // is_on_boot set to true.
            final Intent i = PhoneManager.createActionIntent("config_changed").putExtra("is_on_boot", true);
            
            context.startService(i);
            context.startService(WMsgService.bootPreloadIntent());
        }
        
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
            handleStartRequest(intent);
        }
        
        // The three checks are independent ifs, but one broadcast carries a single action, so at
        // most one branch runs.
        if ("fennevio.apps.blacklist.ACTION_CHECK_PACKAGE".equals(action)) {
            if (!AppSettings.isKeyInstalled())
                IntentUtils.openMarket("fennevio.apps.blacklist.key");
            else {
                NotificationHelper.getInstance().cancel(17);
                final Intent mIntent = IntentUtils.createIntent(MainActivity.class);
                // Starting an activity from a receiver's context, outside any activity, needs
                // FLAG_ACTIVITY_NEW_TASK.
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mIntent);
            }
        }
    }
    
    @Override
    protected void onDaemonStarted(final Context context) {
        super.onDaemonStarted(context);
        // Same config_changed request as on boot, with daemon_started set instead of is_on_boot.
        context.startService(PhoneManager.createActionIntent("config_changed").putExtra("daemon_started", true));
    }
    
    private void handleStartRequest(final Intent intent) {
        // Empty or missing numbers end the handling and let the call proceed.
        String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        if (StringUtils.isEmpty(number))
            return;
        
        // The dialed string must equal the configured number exactly, with no normalisation: if
        // 1234 is configured, dialing +1234 does not match and the call goes through.
        if (!AppSettings.isDialLaunchEnabled() || !number.equals(AppSettings.getDialLaunchNumber()))
            return;
        
        final Intent i = MainActivity.createPasswordIntent(AppSettings.getDialLaunchNumber());
        // The password screen opens in a cleared task and stays out of the back history.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        
        BackgroundExecutor.getContext().startActivity(i);
        
        // cancels the outgoing call
        setResultData(null);
    }
}
