package tiny.lib.misc.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class RootShellTest {
    private final String[] su = RootShell.suCommand;

    @After
    public void restore() {
        RootShell.suCommand = su;
    }

    @Test
    public void commandsReportTheirOutputAndExitCodes() throws Exception {
        // a plain shell stands in for su here
        RootShell.suCommand = new String[] { "sh" };
        RootShell shell = RootShell.obtain();
        RootShell.Result ok = shell.run("echo one; echo two");
        assertTrue(ok.isSuccess());
        assertEquals("one\ntwo\n", ok.output);
        assertEquals(3, shell.run("(exit 3)").exitCode);
        shell.close();
    }
}
