/*
 * Runs once per process before any component. It starts BackgroundExecutor first, because
 * AppSettings falls back on that context; it then drops any BlacklistDb instance, initialises
 * AppSettings with the application, and registers MessageDialogs for WebMessageSource.
 */
package fennevio.apps.blacklist;

import android.app.Application;

import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.utils.MessageDialogs;

import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.wmsg.WebMessageSource;

/**
 * Sets up the helper library before any activity, service or receiver runs.
 */
public class BlacklistApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		BackgroundExecutor.init(this);
		// The caches are read afresh from this application's database.
		BlacklistDb.resetInstance();
		AppSettings.init(this);
		BackgroundExecutor.register(WebMessageSource.class, new MessageDialogs());
	}
}
