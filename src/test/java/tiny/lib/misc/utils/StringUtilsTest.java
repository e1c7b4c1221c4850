package tiny.lib.misc.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {
    @Test
    public void splitTakesTheSeparatorFirstLiterallyAndKeepsEveryPiece() {
        // ActionBlock's SMS filter: "win, prize" gives "win" and " prize", untrimmed
        assertArrayEquals(new String[] { "win", " prize" }, StringUtils.split(",", "win, prize"));
        // empty entries stay, the trailing one too
        assertArrayEquals(new String[] { "a", "", "b", "" }, StringUtils.split(",", "a,,b,"));
        // the separator is no regular expression
        assertArrayEquals(new String[] { "1", "2" }, StringUtils.split(".", "1.2"));
    }
}
