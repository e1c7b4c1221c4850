package scratch;

import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;

import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.shell.RootShell;
import tiny.lib.phone.daemon.service.IPhoneDaemon;
import tiny.lib.phone.device.StandInPhone;
import tiny.lib.phone.sms.ByteCodec;
import tiny.lib.phone.sms.SmsEvent;
import tiny.lib.root.SystemServices;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ScratchDaemonTest {
    @Test
    public void daemonStartsInProcess() throws Exception {
        BackgroundExecutor.init(RuntimeEnvironment.getApplication());
        RootShell shell = RootShell.obtain();
        assertTrue(shell.hasRoot());
        RootShell.Result r = shell.run("CLASSPATH=x app_process /system/bin tiny.lib.root.ServiceLauncher tiny.lib.phone.daemon.service.PhoneDaemonMain 143 > /dev/null 2>&1 &");
        shell.close();
        assertEquals(0, r.exitCode);
        IBinder b = SystemServices.getService("user.kjrnlfb");
        assertNotNull(b);
        IPhoneDaemon d = IPhoneDaemon.Stub.asInterface(b);
        assertEquals(143, d.getVersion());
        assertEquals(1, d.getSlotState(0));
        Intent t = new Intent("x").setClassName("a", "b");
        d.sendCommand("BaseCallHandler.ACTION_SMS_EVENT", t, 4000);
        int id = StandInPhone.receiveSms("+4915112345678", "Hello world");
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        System.out.println("started " + started);
        ByteCodec c = ByteCodec.fromBundle(started.getExtras());
        SmsEvent e = SmsEvent.fromCodec(c);
        assertEquals("Hello world", e.body);
        assertEquals("+4915112345678", e.number);
        d.kill();
        Thread.sleep(200);
        assertNull(SystemServices.getService("user.kjrnlfb"));
        System.out.println(StandInPhone.suCommands);
    }
}
