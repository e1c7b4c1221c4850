/*
 * Adds search support to the entry renderers: highlight marks occurrences of the filter text in a
 * string using a background colour resolved once from resources, and matches hands the decision to
 * the subclass's matchesFilter for one mode only.
 */
package fennevio.apps.blacklist.ui.renderers;

import android.text.SpannableString;

import fennevio.apps.blacklist.R;

import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.app.ItemFilter;
import tiny.lib.misc.utils.StringUtils;

public abstract class HighlightingRenderer<T> extends BaseEntryRenderer<T> implements ItemFilter<T> {

    /**
     * Resolved when the renderer is constructed, through the BackgroundExecutor's context, so that
     * context must already exist by then.
     */
    private int matchColor = BackgroundExecutor.getContext().getResources().getColor(R.color.color_string_matches_bg);

    protected SpannableString highlight(String text, CharSequence filter) {
        return StringUtils.highlightMatches(text, (filter == null) ? "" : filter.toString(), matchColor);
    }

    protected abstract boolean matchesFilter(T o, String filterText);

    @Override
    public boolean matches(T o, String filterText, ItemFilter.MatchMode mode) {

        // Only MatchMode.ANY reaches matchesFilter; every other mode rejects every item.
        switch (mode) {
            case ANY:
                return matchesFilter(o, filterText);

            default:
                return false;
        }
    }
}
