/*
 * Scans text and pattern together, remembering the latest star; on a mismatch that star takes one
 * more character and the scan retries from there, so no recursion is needed.
 */
package fennevio.apps.blacklist.utils;

/**
 * Matching of a whole text against a pattern where '*' stands for any run of characters and '?'
 * or '#' for exactly one.
 */
public final class WildcardUtils {
	private WildcardUtils() {
	}

	public static boolean matches(String text, String pattern) {
		if (text == null || pattern == null)
			return false;

		int t = 0, p = 0, star = -1, resume = 0;
		while (t < text.length()) {
			if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == '#' || pattern.charAt(p) == text.charAt(t))) {
				t++;
				p++;
			} else if (p < pattern.length() && pattern.charAt(p) == '*') {
				// Remember the star; it first matches nothing and grows on each mismatch.
				star = p++;
				resume = t;
			} else if (star >= 0) {
				p = star + 1;
				// E.g. "12345" against "1*5": the star grows over 2, 3 and 4 before 5 matches and
				// the pattern ends.
				t = ++resume;
			} else {
				return false;
			}
		}
		while (p < pattern.length() && pattern.charAt(p) == '*')
			p++;
		return p == pattern.length();
	}
}
