/*
 * Gives Robolectric tests the device parts the app's background work needs. standInPhone registers
 * a StandInSmsService binder under "isms" and one StandInPhoneBook for the "call_log", "sms" and
 * "com.android.contacts" authorities, and insert writes rows into them through the application's
 * content resolver. freshActions swaps in a new ActionRegistry singleton. HostClock shadows
 * SystemClock so that sleeping background threads yield to the main looper. An instance's run
 * delivers queued startService intents to service controllers it keeps by class name, and await
 * repeats run until a condition holds.
 */
package fennevio.apps.blacklist.phone;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import com.android.internal.telephony.ISms;

import fennevio.apps.blacklist.actions.ActionRegistry;
import tiny.lib.phone.daemon.service.PhoneService;
import tiny.lib.phone.device.StandInPhoneBook;
import tiny.lib.phone.device.StandInSmsService;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves out: services that are started get run, and the main
 * looper turns while a test waits for the app's threads.
 */
public class StartedServices {
    /**
     * The stand-in phone's SMS service, call log, SMS store and contacts, registered with the host
     * as the phone's own; its phone book.
     */
    public static StandInPhoneBook standInPhone() {
        // Code that looks up the "isms" binder service gets this StandInSmsService.
        ShadowServiceManager.addBinderService("isms", ISms.class, new StandInSmsService());
        // A single provider instance is set up under "call_log" and then also registered for "sms"
        // and contacts, so all three authorities read and write the same StandInPhoneBook.
        final StandInPhoneBook book = Robolectric.setupContentProvider(StandInPhoneBook.class, "call_log");
        ShadowContentResolver.registerProviderInternal("sms", book);
        ShadowContentResolver.registerProviderInternal("com.android.contacts", book);
        return book;
    }

    /** Writes a row of these columns and values into one of the stand-in phone's stores; its id. */
    public static String insert(Uri uri, Object... pairs) {
        // The pairs alternate column name and value, and every value is stored as a string, so
        // insert(uri, "type", 2) puts "2"; with an odd count the last name reads past the array
        // and throws ArrayIndexOutOfBoundsException.
        final ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values).getLastPathSegment();
    }

    /**
     * The actions hold the caches of the database they were built with: builds them anew, as a new
     * process does.
     */
    public static void freshActions() throws ReflectiveOperationException {
        // The no-argument constructor is reached by reflection, and the static field "instance" is
        // overwritten, so later lookups get a newly built registry instead of the one made against
        // an earlier database.
        Constructor<ActionRegistry> registry = ActionRegistry.class.getDeclaredConstructor();
        registry.setAccessible(true);
        Field instance = ActionRegistry.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, registry.newInstance());
    }

    /**
     * The host's clock: a thread that sleeps lets the main thread run meanwhile, as on a phone
     * (a fiftieth of the time, for real, and until the main thread has handled what is due, a
     * second at most), before its time has passed.
     */
    @Implements(SystemClock.class)
    public static class HostClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(final long millis) {
            // Only threads other than the main one really pause, because a sleeping main thread
            // would block the very looper they are waiting on.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                try {
                    // For example, sleep(1000) waits 20 ms for real and then polls the main queue
                    // every millisecond until it is idle, giving up after about 1000 polls.
                    Thread.sleep(millis / 50);
                    for (int i = 0; i < 1000 && !Looper.getMainLooper().getQueue().isIdle(); i++)
                        Thread.sleep(1);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the caller can still see the interruption.
                    Thread.currentThread().interrupt();
                }
            }
            // The clock always moves forward by the full amount asked for, on any thread, so
            // timeouts measured with SystemClock expire as requested.
            ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        }
    }

    /**
     * Controllers are keyed by class name, so a service started twice is created once and then
     * gets further start commands on the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
    /**
     * Counts across all starts, so each startCommand receives a new id: 1, 2, 3 and so on.
     */
    private int startId;

    public void run() {
        // Idling first runs posts that may still queue service starts, so this loop sees them.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            final String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                // Only PhoneService and PhoneManager can be built here; any other class name gets
                // a PhoneManager.
                service = name.equals(PhoneService.class.getName()) ? Robolectric.buildService(PhoneService.class) : Robolectric.buildService(PhoneManager.class);
                running.put(name, service.create());
            }
            service.withIntent(intent).startCommand(0, ++startId);
            // Idling after each start runs the work that start posted, and any service it starts
            // in turn is picked up by the next pass of the loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public void await(final Callable<Boolean> done) throws Exception {
        // The condition is checked before each round, so a condition that already holds causes no
        // run; otherwise the loop gives up after 500 rounds of roughly 10 ms of real sleep each.
        for (int i = 0; i < 500 && !done.call(); i++) {
            run();
            Thread.sleep(10);
        }
        // If the condition never became true, the test fails here.
        assertTrue(done.call());
    }
}
