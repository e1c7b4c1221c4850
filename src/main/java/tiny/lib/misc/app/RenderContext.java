/*
 * Implemented by ItemListAdapter. The check methods work on items, except toggleChecked, which
 * takes a position in getItems; notifyDataSetChanged lets a renderer redraw the rows after
 * changing state.
 */
package tiny.lib.misc.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Filter;

import java.util.List;

/**
 * What a renderer sees of the adapter that shows its items: the context, the current filter and
 * the checked items.
 */
public interface RenderContext<T> {
    Context getContext();

    LayoutInflater getInflater();

    Filter getFilter();

    String getFilterText();

    void notifyDataSetChanged();

    /**
     * The items shown, after filtering.
     */
    List<T> getItems();

    int getCheckedCount();

    List<T> getCheckedItems();

    boolean isChecked(Object item);

    void toggleChecked(int position);

    void clearChecked();

    void checkAll();
}
