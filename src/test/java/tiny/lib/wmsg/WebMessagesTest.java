/*
 * End-to-end tests of web messages against a local server that serves files from a temporary
 * folder. The base URL is stored in the "wmsg" preferences, a preload fetches message 7 into a
 * WebMessageStore record, and opening the main screen shows its dialog until the repeat count is
 * used up. The tests also check that a failed download keeps an existing record, and they evaluate
 * a message script directly. await pumps the main looper between short sleeps because the messages
 * work on a thread of their own.
 */
package tiny.lib.wmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import fennevio.apps.blacklist.ui.ScreenDriver;
import tiny.lib.http.HttpUrlClient;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.sorm.PersistentQueries;

@RunWith(RobolectricTestRunner.class)
public class WebMessagesTest {
	/**
	 * Holds the served files and is deleted after each test.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private StandInMessageServer server;

	@After public void stopServer() {
		// server is null when a test failed before starting it.
		if (server != null) server.stop();
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	/** Idles the main looper until the condition holds: the messages' own thread works meanwhile. */
	private static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// At most 200 rounds of idling and 25 ms sleeps, about 5 s. It returns the final check
		// instead of throwing, so await(() -> false) simply idles for the whole period.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		return condition.call();
	}

	private static AlertDialog messageDialog() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// The message dialog is recognised by its text, which comes from the served message's
			// "text" field.
			if (dialog instanceof AlertDialog && "A new version".equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
				return (AlertDialog) dialog;
		}
		return null;
	}

	private static WebMessageStore stored() {
		// The stored record for message 7, or null while none is saved.
		return (WebMessageStore) PersistentQueries.query(WebMessageStore.class).where("messageId = ?", 7).first();
	}

	/** The main screen as a user with the key opens it once root was checked: it refreshes the messages. */
	private static void openMainScreen() throws Exception {
		ScreenDriver.grantPermissions();
		ScreenDriver.startMain();
	}

	@Test
	public void servedMessageIsFetchedStoredAndShownItsNumberOfTimes() throws Exception {
		// Files go under a directory named after the package: "state", the "messages" list [7],
		// and the message body at 7/msg.
		File site = new File(folder.getRoot(), RuntimeEnvironment.getApplication().getPackageName());
		write(new File(site, "state"), "1");
		write(new File(site, "messages"), "[7]");
		// "repeat": 1 allows one showing, and "ui" holds a dialog with OK and Later buttons.
		write(new File(site, "7/msg"), "{\"message\": {\"id\": 7, \"req\": {\"repeat\": 1}, \"preload\": [true],"
				+ " \"ui\": [{\"dialog\": {\"title\": \"News\", \"text\": \"A new version\","
				+ " \"buttons\": {\"positive\": [\"OK\"], \"negative\": [\"Later\"]}}}]}}");
		server = new StandInMessageServer(folder.getRoot(), "/msg/");
		// commit() writes synchronously, so the base URL is in place before the service reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("wmsg", Context.MODE_PRIVATE).edit()
				.putString("base_url", server.baseUrl()).commit();

		Robolectric.buildService(WMsgService.class, WMsgService.preloadIntent()).create().startCommand(0, 1);
		assertEquals(Boolean.TRUE, await(() -> stored() != null));

		openMainScreen();
		assertEquals(Boolean.TRUE, await(() -> messageDialog() != null));
		AlertDialog dialog = messageDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Clicking OK records the showing, and showCount becomes 1.
		assertEquals(Boolean.TRUE, await(() -> stored().showCount == 1));

		// Forgets earlier dialogs so messageDialog only sees ones shown after this point.
		ShadowDialog.reset();
		openMainScreen();
		await(() -> false);
		// With its one repeat used, the message is not shown again, yet its stored data is kept.
		assertNull(messageDialog());
		assertNotNull(stored().data);
	}

	@Test
	public void messageWhoseDownloadFailsKeepsItsRecord() throws Exception {
		// Saves a record of message 7 that has already been shown once, before any download is
		// tried.
		WebMessageStore shown = new WebMessageStore();
		shown.messageId = 7;
		shown.data = "{\"message\": {\"id\": 7}}";
		shown.showCount = 1;
		shown.save();
		File site = new File(folder.getRoot(), RuntimeEnvironment.getApplication().getPackageName());
		// The list still names 7, but no 7/msg file is written, so fetching its body fails.
		write(new File(site, "state"), "2");
		write(new File(site, "messages"), "[7]");
		server = new StandInMessageServer(folder.getRoot(), "/msg/");
		RuntimeEnvironment.getApplication().getSharedPreferences("wmsg", Context.MODE_PRIVATE).edit()
				.putString("base_url", server.baseUrl()).commit();

		// the app's messages with a client that does not retry: 7/msg is not served
		final boolean[] done = new boolean[1];
		new WebMessages(new HttpUrlClient(1, 0, 0), BackgroundExecutor.getService(WebMessageSource.class), 0)
				.preloadMessages(() -> done[0] = true);
		assertEquals(Boolean.TRUE, await(() -> done[0]));
		assertNotNull(stored());
		// The failed download leaves the old record, with its showCount of 1, unchanged.
		assertEquals(1, stored().showCount);
	}

	@Test
	public void messageScriptKeepsLetExpressionsCallsVariablesAndComparesMixedValues() {
		WebMessageStore message = new WebMessageStore();
		message.messageId = 7;
		// $sum is bound to 1 + 2 = 3 and $add to a "+" with no operands, which is then called with
		// 4 and 5 and compared with 9. "<>" compares the string "a" with the number 1.
		// preloadMessage must return true, so every clause of the "and" holds.
		message.data = "[{\"let\": [\"$sum\", {\"+\": [1, 2]}]}, {\"let\": [\"$add\", {\"+\": []}]},"
				+ " {\"and\": [{\"==\": [\"$sum\", 3]}, {\"==\": [{\"$add\": [4, 5]}, 9]}, {\"<>\": [\"a\", 1]}]}]";
		assertTrue(BackgroundExecutor.getService(WebMessageSource.class).preloadMessage(null, message));
	}
}
