/*
 * Runs periodic preloading of web messages as an Android service driven by AlarmManager. The
 * preload action starts WebMessages preloading, stops the service when it finishes, and sets the
 * next alarm one repeat interval later. The boot action only sets an alarm five minutes ahead.
 * Both alarms fire the same PendingIntent, created in onCreate, which sends the preload action
 * back to this service.
 */
package tiny.lib.wmsg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import tiny.lib.log.AppLog;
import tiny.lib.misc.app.BaseService;
import tiny.lib.misc.utils.IntentUtils;

public class WMsgService extends BaseService
{
	static final String TAG="WMsgService";

	public static Intent preloadIntent()
	{
		return actionIntent(ACTION_PRELOAD);
	}

	public static Intent bootPreloadIntent()
	{
		return actionIntent(ACTION_PRELOAD_ON_BOOT);
	}

	public static Intent actionIntent(String action)
	{
		return IntentUtils.createIntent(WMsgService.class).setAction(action);
	}

	// one day
	protected long repeatInterval()
	{
		return 86400000L;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Request code 0 and FLAG_UPDATE_CURRENT reuse one PendingIntent, so each am.set replaces
		// the pending alarm.
		alarmIntent=PendingIntent.getService(this, 0, IntentUtils.createIntent(WMsgService.class).setAction(ACTION_PRELOAD), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public int handleCommand(Intent intent, int flags, int startId)
	{
		// Only the preload action is made sticky; any other action, including boot, is not.
		int res=START_NOT_STICKY;

		try
		{
			String action=intent!=null ? intent.getAction() : null;
			if (ACTION_PRELOAD.equals(action))
			{
				handlePreload();
				res=START_STICKY;
			}
			else if (ACTION_PRELOAD_ON_BOOT.equals(action)) handleOnBoot();
		}
		catch (Exception e)
		{
			AppLog.error(TAG, "handleCommand()", e);
		}

		return res;
	}

	private void handleOnBoot()
	{
		AppLog.debug(TAG, "handleOnBoot(): scheduling preload after boot");

		// five minutes after boot
		final AlarmManager am=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME counts from boot and does not wake a sleeping device; 300000 ms is five
		// minutes.
		am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+300000L, alarmIntent);
	}

	private void handlePreload()
	{
		AppLog.debug(TAG, "handlePreload()");
		WebMessages.getInstance().preloadMessages(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					// Called when preloading completes, so the service stays alive for the whole
					// preload.
					stopSelf();
				}
				catch (Exception e)
				{
					AppLog.error(TAG, "run()", e);
				}
			}
		});

		AppLog.debug(TAG, "handlePreload(): scheduling next preload");
		final AlarmManager am=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// The next run is set right away, without waiting for this preload to finish.
		am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+repeatInterval(), alarmIntent);
	}

	static final String ACTION_PRELOAD="WMsgService.ACTION_PRELOAD";
	static final String ACTION_PRELOAD_ON_BOOT="WMsgService.ACTION_PRELOAD_ON_BOOT";

	private PendingIntent alarmIntent;
}
