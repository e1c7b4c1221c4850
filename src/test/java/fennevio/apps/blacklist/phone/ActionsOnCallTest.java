/*
 * Runs the actions of the listed number's chain end to end, reusing BlockingEngineTest's setup. A
 * daemon-backed StandInPhone rings or delivers an SMS from BLOCKED, and each test then waits until
 * the effects show up in Robolectric's shadows: notifications, a sent SMS, the vibration pattern,
 * the ringer mode and the logs. setUp and tearDown defer to the engine, so each test starts with a
 * fresh database and a running daemon and ends with the daemon killed. The effects happen off the
 * test thread, so every check made after a call first polls with await.
 */
package fennevio.apps.blacklist.phone;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.CallLog;
import android.telephony.SmsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowSmsManager;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import fennevio.apps.blacklist.actions.ActionType;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.RawActionChainItem;
import fennevio.apps.blacklist.db.raw.RawNotificationSettings;
import fennevio.apps.blacklist.db.raw.RawSmsTemplate;
import tiny.lib.phone.calls.CallAction;
import tiny.lib.sorm.DatabaseProvider;

import static fennevio.apps.blacklist.phone.BlockingEngineTest.BLOCKED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The actions of a list's chain, run on a call or SMS from a listed number. */
@RunWith(RobolectricTestRunner.class)
public class ActionsOnCallTest {
    /**
     * JUnit does not run this instance itself; its setUp and tearDown are called from this class's
     * own.
     */
    private final BlockingEngineTest engine = new BlockingEngineTest();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        engine.setUp();
    }

    @After
    public void tearDown() {
        engine.tearDown();
    }

    /**
     * Hands the condition to the engine's StartedServices, which waits for effects that happen off
     * the test thread.
     */
    private void await(final Callable<Boolean> done) throws Exception {
        engine.services.await(done);
    }

    /**
     * Appends an action of this type to the list chain, stores one int option in the given slot on
     * the returned item, and saves it.
     */
    private void addAction(final ActionType type, final int slot, final int value) {
        final RawActionChainItem item = engine.addAction(engine.listChain, type);
        item.setInt(slot, value);
        item.save();
    }

    @Test
    public void smsBlockedByRegexIsNotifiedAnsweredVibratedAndLit() throws Exception {
        final RawActionChainItem block = engine.addAction(engine.listChain, ActionType.Block);
        // With 2 in slot 9, the text in slot 10 is used as a regular expression, as the test's
        // name and the digits it blocks show.
        block.setInt(9, 2);
        block.setString(10, ".*[0-9]{4}.*");
        block.save();
        final RawNotificationSettings type = BlacklistDb.getInstance().notificationSettings.create(DatabaseProvider.getDatabase());
        type.smsTitle = "SMS from $number";
        type.save();
        // The Notification action refers to the settings row by its id in slot 3, and $number in
        // the title is filled with the sender.
        addAction(ActionType.Notification, 3, type._id);
        final RawSmsTemplate template = BlacklistDb.getInstance().smsTemplates.create(DatabaseProvider.getDatabase());
        template.text = "Busy, $number";
        template.save();
        // SendSms refers to the template by its id in slot 4.
        addAction(ActionType.SendSms, 4, template._id);
        engine.addAction(engine.listChain, ActionType.Vibrate);
        engine.addAction(engine.listChain, ActionType.LEDNotification);

        // The pattern needs four digits in a row: "12" lets the message through, while "4711" gets
        // it swallowed.
        assertTrue(engine.delivered("Code 12 at eight"));
        assertFalse(engine.delivered("Your code is 4711"));

        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two notifications are awaited, one from the Notification action and one from
        // LEDNotification.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(notifications).size() == 2;
            }
        });
        assertEquals("SMS from " + BLOCKED, shadowOf(shadowOf(notifications).getNotification(256 + 2 * type._id + 1)).getContentTitle());
        final Notification led = shadowOf(notifications).getNotification(257);
        assertEquals(Notification.FLAG_SHOW_LIGHTS, led.flags & Notification.FLAG_SHOW_LIGHTS);
        assertEquals(0xff00ff00, led.ledARGB);

        // The reply goes to the sender, with $number in the template filled in the same way as in
        // the title.
        final ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(BLOCKED, sent.getDestinationAddress());
        assertEquals("Busy, " + BLOCKED, sent.getText());
        assertArrayEquals(new long[]{0, 300, 200}, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
    }

    @Test
    public void secondCallWithinTheIntervalIsRejectedAndTheRingerMutedUntilItEnds() throws Exception {
        // Mute comes first, so the ringer is silenced even for the first call, which is allowed.
        engine.addAction(engine.listChain, ActionType.Mute);
        final RawActionChainItem block = engine.addAction(engine.listChain, ActionType.Block);
        // Allow goes in slot 1 and Hangup in slot 6. With slot 5 on and 10 and 1 in slots 7 and 8,
        // the first call is allowed and the one right after is hung up, as the assertions show.
        block.setInt(1, CallBlockMode.Allow.value);
        block.setBoolean(5, true);
        block.setInt(6, CallBlockMode.Hangup.value);
        block.setInt(7, 10);
        block.setInt(8, 1);
        block.save();
        final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        assertEquals(CallAction.Allow, engine.answerTo(BLOCKED));
        // The ringer is silent while the allowed first call rings.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(CallAction.Hangup, engine.answerTo(BLOCKED));
        // Once the rejected call ends, the ringer goes back to normal off the test thread, so this
        // is polled rather than checked at once.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
            }
        });
    }

    /** Every ringer mode set, in order. */
    @Implements(AudioManager.class)
    public static class RingerModes extends ShadowAudioManager {
        /**
         * The list is synchronized because the test polls its size while modes are set off the
         * test thread.
         */
        static final List<Integer> set = Collections.synchronizedList(new ArrayList<Integer>());

        @Implementation
        @Override
        protected void setRingerMode(final int mode) {
            // Every call is recorded before the shadow applies it, even one that sets the mode
            // already in effect.
            set.add(mode);
            super.setRingerMode(mode);
        }
    }

    @Test
    @Config(shadows = RingerModes.class)
    public void ringerIsBackAfterEachCallRejectedBeforeItIsMuted() throws Exception {
        // Block comes before Mute, so the call is already rejected when Mute runs; the test checks
        // that the ringer still comes back every time.
        engine.addAction(engine.listChain, ActionType.Block);
        engine.addAction(engine.listChain, ActionType.Mute);
        final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // The mode set above is cleared, so only the changes caused by the calls are counted.
        RingerModes.set.clear();

        for (int call = 1; call <= 3; call++) {
            assertEquals(CallAction.Hangup, engine.answerTo(BLOCKED));
            // muted on the ring, restored on the end
            final int changes = 2 * call;
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return RingerModes.set.size() == changes;
                }
            });
            assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        }
    }

    @Test
    public void privateConversationMovesTheCallAndTheMessageOutOfTheSystemLogs() throws Exception {
        engine.addAction(engine.listChain, ActionType.Block);
        engine.addAction(engine.listChain, ActionType.PrivateConversation);
        // Both counts are taken first, so the final checks measure only what this test adds.
        final int logged = BlacklistDb.getInstance().getUnreadCallCount();
        final int messages = BlacklistDb.getInstance().getUnreadSmsCount();

        assertEquals(CallAction.Hangup, engine.answerTo(BLOCKED));
        engine.delivered("See you at eight");
        // A call from another number is logged too and must stay, so one row is left in the call
        // log at the end.
        logCall("+4930111222");
        logCall(BLOCKED);
        // what the phone writes into its SMS store on a message's arrival
        final ContentValues sms = new ContentValues();
        sms.put("address", BLOCKED);
        sms.put("body", "See you at eight");
        sms.put("type", 1);
        sms.put("thread_id", 1);
        // The row in the platform's SMS store comes from BLOCKED, so the cleanup has to move it
        // out.
        app.getContentResolver().insert(Uri.parse("content://sms"), sms);
        final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The cleanup runs from an alarm. Each poll fires the next scheduled alarm, if
                // there is one, then checks that the StandInPhone's store holds only the other
                // number's call and no SMS.
                final ShadowAlarmManager.ScheduledAlarm clean = shadowOf(alarms).peekNextScheduledAlarm();
                if (clean != null)
                    shadowOf(alarms).fireAlarm(clean);
                return engine.phone.count("calls") == 1 && engine.phone.count("sms") == 0;
            }
        });
        // Block's own entries and the ones moved from the system logs
        assertEquals(logged + 2, BlacklistDb.getInstance().getUnreadCallCount());
        assertEquals(messages + 2, BlacklistDb.getInstance().getUnreadSmsCount());
    }

    /** What the phone writes into its call log once a call has ended. */
    private void logCall(final String number) {
        // Only the number, the type and the current time are written, which makes the row an
        // incoming call that has just ended.
        final ContentValues call = new ContentValues();
        call.put("number", number);
        call.put("type", CallLog.Calls.INCOMING_TYPE);
        call.put("date", System.currentTimeMillis());
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }
}
