package tiny.lib.phone.contacts;

import android.telephony.PhoneNumberUtils;

import java.util.Locale;
import java.util.regex.Pattern;

import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.annotations.keep.Keep;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.sorm.ValueFormatter;

public class NumberUtils {
    /**
     * Optionele vergelijker voor telefoonnummers, eenmalig opgezocht in isSameNumber
     */
    private static NumberComparator comparer;

    public static final MatchStrategy looseMatcher = new LooseMatchStrategy();

    public static final MatchStrategy exactMatcher = new ExactMatchStrategy();

    /**
     * Patroon voor de validatie van een telefoonnummer
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^\\+?[\\d()\\[\\] .,-]+(;.*)?$");

    /**
     * | Normaliseer een telefoonnummer. Als het nummer op het patroon past, blijven
     * | alleen cijfers, '+', '*' en '#' over, tot aan een eventuele ';'
     * |
     * | @param number Het om te vormen telefoonnummer
     * | @return Het resultaat van de operatie
     */
    public static String normalize(final String number) {
        // Null, empty, "-1" and "-2" come back exactly as given.
        if (StringUtils.isEmpty(number)
                || number.equals("-2")
                || number.equals("-1"))
            return number;

        final String trimmed = number.trim().toLowerCase(Locale.getDefault());
        final int l = trimmed.length();

        // Example: "+1 (555) 010-1234;ext=5" becomes "+15550101234". Text that does not match,
        // like "John", comes back trimmed and lowercased.
        if (PHONE_PATTERN.matcher(trimmed).matches()) {
            StringBuilder digits = new StringBuilder();

            for (int i = 0; i < l; i++) {
                final char sym = trimmed.charAt(i);

                if ((sym >= '0' && sym <= '9') || sym == '+' || sym == '*' || sym == '#') {
                    digits.append(sym);
                } else if (sym == ';')
                //Alles na de ;-character wordt overgeslagen
                {
                    break;
                }
            }

            return digits.toString();
        }

        return trimmed;
    }

    public static boolean isPhoneNumber(String number) {
        if (number == null) {
            return false;
        }

        final String trimmed = number.trim().toLowerCase(Locale.getDefault());

        return PHONE_PATTERN.matcher(trimmed).matches();
    }

    /**
     * | Gaat na of twee potentieel null
     * | zijnde strings null zijn of hoofdletterongevoelig gelijk zijn
     * |
     * | @param a Eerste string
     * | @param b Tweede string
     * | @return True als beiden null zijn, of als beiden gelijk zijn, anders false
     */
    public static boolean equalsNullSafe(final String a, final String b) {
        if (a == null && b == null)
            return true; //Geldige gelijkheid als beiden null zijn

        if (a == null || b == null)
            return false; //Twee strings kunnen niet gelijk zijn als er percies een null is

        return a.equalsIgnoreCase(b); //Toetsen op gelijkheid zonder hoofdlettergevoeligheid
    }

    /**
     * Set before the lookup, so a lookup that throws or finds nothing is never retried.
     */
    private static boolean initialized = false;

    /**
     * | Gaat na of twee telefoonnummers gelijk zijn
     * |
     * | @param a Eerste telefoonnr
     * | @param b Tweede telefoonnr
     * | @return True als beiden gelijk zijn
     */
    public static boolean isSameNumber(String a, String b) {
        try {
            if (!initialized) {
                initialized = true;
                try {
                    comparer = BackgroundExecutor.getService(NumberComparator.class);
                } catch (Exception ignored) {
                }
            }

            // Fallback order: an installed comparator, then PhoneNumberUtils.compare when both
            // look like numbers, then a case-insensitive text match.
            if (comparer != null) {
                return comparer.compare(a, b);
            }

            if (isPhoneNumber(a) && isPhoneNumber(b)) {
                return PhoneNumberUtils.compare(a, b);
            }

            return equalsNullSafe(a, b);
        } catch (Exception ignored) {
            a = NumberUtils.normalize(a);
            b = NumberUtils.normalize(b);

            return equalsNullSafe(a, b);
        }
    }

    /**
     * | Normalizes a number and masks it, leaving the last 3 characters visible
     * |
     * | @param number The number to mask
     * | @return The masked number
     */
    public static String maskNumber(String number) {
        return maskText(normalize(number));
    }

    /**
     * Null gives "<null>" and empty gives "<empty>". Spaces, dashes and line breaks inside the
     * masked range are kept so the layout stays readable.
     */
    public static String maskText(String number) {
        if (!StringUtils.isNotEmpty(number)) {
            if (number == null) {
                return "<null>";
            } else {
                return "<empty>";
            }
        }

        int l = number.length();

        final int maskStart = l > 3 ? Math.min(l - 3, 2) : 0;
        final int maskEnd = l > 3 ? l - 3 : 0;
        final StringBuilder masked = new StringBuilder();

        for (int i = 0; i < l; i++) {
            final char cur = number.charAt(i);

            if (i < maskStart || i > maskEnd) {
                masked.append(number.charAt(i));
            } else {
                if (cur == ' ' || cur == '-' || cur == '\n' || cur == '\r') {
                    masked.append(cur);
                } else {
                    masked.append("*");
                }
            }
        }

        return masked.toString();
    }


    public interface NumberComparator {
        boolean compare(String a, String b);
    }

    public interface MatchStrategy {
    }

    public static class ExactMatchStrategy implements MatchStrategy {

    }

    public static class LooseMatchStrategy implements MatchStrategy {

    }

    @Keep
    public static class TextMasker implements ValueFormatter {
        @Override
        public String format(final Object t) {
            // String.valueOf turns null into the text "null", so "<null>" is never produced here.
            final String nr = String.valueOf(t);
            return maskText(nr);
        }
    }

    @Keep
    public static class NumberMasker implements ValueFormatter {
        @Override
        public String format(final Object t) {
            final String nr = String.valueOf(t);
            return maskNumber(nr);
        }
    }

}
