/*
 * Converts dp to pixels using the display density of the app's resources.
 */
package tiny.lib.misc.utils;

import tiny.lib.misc.BackgroundExecutor;

public final class UnitConverter {
    private UnitConverter() {
    }

    public static int dpToPx(int dp) {
        // Example: at density 1.5, 10 dp gives 15 px and 3 dp gives 4.5, which Math.round turns
        // into 5.
        return Math.round(dp * BackgroundExecutor.getResources().getDisplayMetrics().density);
    }
}
