/*
 * Static lifecycle hooks with empty bodies; each call returns at once and ignores its context.
 */
package fennevio.apps.blacklist.utils;

import android.content.Context;

public class LifecycleStubs {
	public static void onStart(Context context) {
	}

	public static void onStop(Context context) {
	}

	public static void onResume() {
	}

	public static void onPause() {
	}
}
