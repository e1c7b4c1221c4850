/*
 * Keeps the source list, an optional filtered list and a set of checked items, and draws every row
 * through the renderer. getItems returns the filtered list while a filter result is set, so count,
 * positions and checkAll all follow the filter. Checked state is kept per item, not per position,
 * so it survives filtering and reordering. Every change to the items or the checks calls
 * notifyDataSetChanged; a renderer of the ItemRenderers.Renderer kind is attached at construction
 * and told to refresh by refresh.
 */
package tiny.lib.misc.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import tiny.lib.misc.app.adapter.ItemRenderers;

/**
 * Shows a list through an ItemRenderer. The list is read live, so changes to it show after
 * notifyDataSetChanged. A renderer that is an ItemFilter filters the items by text.
 */
public class ItemListAdapter<T> extends BaseAdapter implements RenderContext<T>, Filterable {
    /** bit 1 highlights a checked row, bit 4 expands it */
    private static final int STATE_CHECKED = 1 | 4;

    /**
     * Not final: setContext replaces it, and getInflater reads it on every call.
     */
    private Context context;
    /**
     * Mode bits passed to the renderer as the flags of every row.
     */
    private final int mode;
    private final ItemRenderer<T> renderer;
    /**
     * Matches items by equals and hashCode; LinkedHashSet keeps the order of checking, which
     * getCheckedItems returns.
     */
    private final Set<Object> checked = new LinkedHashSet<Object>();
    /**
     * Never null: the constructor and setItems substitute an empty list.
     */
    private List<T> items;
    /**
     * Null while no filter result is active; getItems then falls back to items.
     */
    private List<T> filtered;
    /**
     * The last constraint published, or null.
     */
    private String filterText;
    /**
     * Created on the first getFilter call and reused afterwards.
     */
    private Filter filter;

    public ItemListAdapter(Context context, List<T> items, int mode, ItemRenderer<T> renderer) {
        this.context = context;
        // The caller's list is referenced, not copied, so changes to it show after
        // notifyDataSetChanged.
        this.items = items != null ? items : new ArrayList<T>();
        this.mode = mode;
        this.renderer = renderer;
        if (renderer instanceof ItemRenderers.Renderer)
            ((ItemRenderers.Renderer<T>) renderer).attach(this);
    }

    public ItemRenderer<T> getRenderer() {
        return renderer;
    }

    @Override
    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public LayoutInflater getInflater() {
        // Built from the current context on each call, so setContext takes effect on the next row.
        return LayoutInflater.from(context);
    }

    @Override
    public List<T> getItems() {
        return filtered != null ? filtered : items;
    }

    public void setItems(List<T> items) {
        this.items = items != null ? items : new ArrayList<T>();
        // Drops any filter result so the new list shows unfiltered; filterText keeps its value.
        filtered = null;
        notifyDataSetChanged();
    }

    public void add(T item) {
        // Adds to the source list; while a filter result is active, the new item does not show
        // until the filter runs again.
        items.add(item);
        notifyDataSetChanged();
    }

    public void clearItems() {
        setItems(null);
    }

    /**
     * Drops what the renderer cached for the rows and draws them again.
     */
    public void refresh() {
        if (renderer instanceof ItemRenderers.Renderer)
            ((ItemRenderers.Renderer<T>) renderer).refresh();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return getItems().size();
    }

    @Override
    public T getItem(int position) {
        return getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift whenever the list or the filter changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return renderer.getItemViewType(this, getItem(position), position);
    }

    @Override
    public int getViewTypeCount() {
        return renderer.getViewTypeCount(this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return render(position, convertView, parent, mode);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Adds flag 2 for drop-down rows: mode 4 renders its drop-down rows with flags 6.
        return render(position, convertView, parent, mode | 2);
    }

    private View render(int position, View convertView, ViewGroup parent, int flags) {
        final T item = getItem(position);
        // The list view passes back only a convertView of the same type that getItemViewType gave,
        // so the renderer can rebind it as it is.
        final View view = convertView != null ? convertView : renderer.createView(this, item, parent, flags);
        // Checked rows get state 5 (checked plus expanded); all others get 0.
        renderer.bindView(this, item, position, view, isChecked(item) ? STATE_CHECKED : 0, flags);
        return view;
    }

    @Override
    public int getCheckedCount() {
        return checked.size();
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<T> getCheckedItems() {
        // The casts only change the static type; the set holds items added through setItemChecked
        // and checkAll, and the new list is a copy the caller may change.
        return new ArrayList<T>((Set<T>) (Set<?>) checked);
    }

    @Override
    public boolean isChecked(Object item) {
        // Takes Object so renderers can test any value; the lookup uses equals.
        return checked.contains(item);
    }

    public void setItemChecked(T item, boolean check) {
        if (check)
            checked.add(item);
        else
            checked.remove(item);
        notifyDataSetChanged();
    }

    public void setItemChecked(int position, boolean check) {
        // Out-of-range positions are ignored; the position counts in the filtered list.
        if (position >= 0 && position < getCount())
            setItemChecked(getItem(position), check);
    }

    @Override
    public void toggleChecked(int position) {
        setItemChecked(position, !isChecked(getItem(position)));
    }

    @Override
    public void clearChecked() {
        checked.clear();
        notifyDataSetChanged();
    }

    @Override
    public void checkAll() {
        // Checks only the visible items: while a filter is active, hidden items keep their state.
        checked.addAll(getItems());
        notifyDataSetChanged();
    }

    @Override
    public String getFilterText() {
        return filterText;
    }

    @Override
    public Filter getFilter() {
        if (filter == null)
            filter = new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    final FilterResults results = new FilterResults();
                    // Without text, or with a renderer that is not an ItemFilter, values stays
                    // null, so publishResults clears filtered and the full list shows.
                    if (constraint != null && constraint.length() > 0 && renderer instanceof ItemFilter) {
                        final ArrayList<T> matches = new ArrayList<T>();
                        // Iterates over a copy because performFiltering runs on a worker thread
                        // while the main thread may change items.
                        for (T item : new ArrayList<T>(items))
                            if (((ItemFilter<T>) renderer).matches(item, constraint.toString(), ItemFilter.MatchMode.ANY))
                                matches.add(item);
                        results.values = matches;
                        results.count = matches.size();
                    }
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // publishResults runs on the main thread, so the fields that getItems reads
                    // change only there.
                    filterText = constraint == null ? null : constraint.toString();
                    filtered = (List<T>) results.values;
                    notifyDataSetChanged();
                }
            };
        return filter;
    }
}
