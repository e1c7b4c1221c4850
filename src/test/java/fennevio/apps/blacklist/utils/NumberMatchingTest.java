/*
 * Checks that numbers compare by their last digits under the configured digit count, and that
 * wildcard patterns must cover the whole number. AppSettings.init runs before each test so
 * getMatchDigits reads the application's settings.
 */
package fennevio.apps.blacklist.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.cache.Entry;
import tiny.lib.phone.contacts.NumberUtils;

@RunWith(RobolectricTestRunner.class)
public class NumberMatchingTest {

    @Before
    public void setUp() {
        AppSettings.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void numbersMatchOnTheirLastDigits() {
        final String caller = NumberUtils.normalize("+49 (123) 456-7890");
        // Normalizing keeps the plus sign and the digits and drops spaces, brackets and dashes.
        assertEquals("+491234567890", caller);
        // 7 digits by default: a national form of the number matches, another number does not
        assertTrue(Entry.matchesSuffix(AppSettings.getMatchDigits(), caller, NumberUtils.normalize("0034 567 890")));
        // Only the last digit differs, and that is enough to break the match.
        assertFalse(Entry.matchesSuffix(AppSettings.getMatchDigits(), caller, NumberUtils.normalize("0034 567 891")));
        assertFalse(NumberUtils.isPhoneNumber("Bank"));
    }

    @Test
    public void wildcardsMatchTheWholeNumber() {
        // A star stands for any run, even an empty one, and a question mark for exactly one
        // character. Both ends must match, so "49*" fails on the leading plus and "*567?9" fails
        // on the trailing 0.
        assertTrue(WildcardUtils.matches("+491234567890", "+49*"));
        assertTrue(WildcardUtils.matches("+491234567890", "*567?90"));
        assertTrue(WildcardUtils.matches("123", "1*2*3*"));
        assertFalse(WildcardUtils.matches("+491234567890", "49*"));
        assertFalse(WildcardUtils.matches("+491234567890", "*567?9"));
        assertFalse(WildcardUtils.matches("12", "1?2"));
        // A null number matches nothing, not even a lone star.
        assertFalse(WildcardUtils.matches(null, "*"));
    }
}
