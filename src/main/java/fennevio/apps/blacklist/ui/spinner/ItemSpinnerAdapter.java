/*
 * List adapter for spinners over a fixed array of SpinnerItem values. The array backs the list,
 * and item ids come from each item's getId rather than its position. Closed rows show the label,
 * while drop-down rows add the description. The alwaysDropDown choice is fixed per adapter and
 * applied to every create and bind call.
 */
package fennevio.apps.blacklist.ui.spinner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import fennevio.apps.blacklist.ui.renderers.SimpleSpinnerRenderer;

import java.util.Arrays;

import tiny.lib.misc.app.ItemListAdapter;
import tiny.lib.misc.app.RenderContext;

public class ItemSpinnerAdapter<T extends SpinnerItem> extends ItemListAdapter<T> {

    /**
     * Same array handed to super: Arrays.asList wraps it without copying, so positions here and in
     * the adapter agree.
     */
    private T[] 	items;

    public ItemSpinnerAdapter(final Context context, final T[] list) {
        this(context, list, false);
    }

    public ItemSpinnerAdapter(final Context c, final T[] list, final boolean alwaysDropDown) {
        super(c, Arrays.asList(list), 0, new SpinnerItemRenderer<T>(alwaysDropDown));
        this.items = list;
    }

    @Override
    public long getItemId(int position) {
        // Two adapters over different arrays can report the same id for different positions, since
        // ids come from the items.
        return this.items[position].getId();
    }

    /**
     * Compares by reference, not equals, and returns -1 when absent; an equal but distinct object
     * yields -1.
     */
    public int indexOf(final T item) {
        int pos = -1;
        final int itmCount = this.items.length;
        for (int i = 0; i < itmCount; i++) {
            if (this.items[i] == item)
            {
                pos = i;
                break;
            }
        }
        return pos;
    }

    private static class SpinnerItemRenderer<T extends SpinnerItem> extends SimpleSpinnerRenderer<T> {

        private final boolean alwaysDropDown;

        public SpinnerItemRenderer(final boolean alwaysDropDown) {
            this.alwaysDropDown = alwaysDropDown;
        }

        // When enabled, flag 2 is added to the render options
        @Override
        public final View createView(RenderContext<T> rc, T itm, ViewGroup parent, int opts) {
            // Both createView and bindView apply the same options, so created and rebound views
            // are treated alike.
            return super.createView(rc, itm, parent, alwaysDropDown ? opts | 2 : opts);
        }

        @Override
        public final void bindView(RenderContext<T> rc, T itm, int pos, View view,
                                   int state, int opts) {
            super.bindView(rc, itm, pos, view, state, alwaysDropDown ? opts | 2 : opts);
        }

        @Override
        public int getItemViewType(RenderContext<T> rc, T itm, int position) {
            // One view type for every row.
            return 0;
        }

        @Override
        public int getViewTypeCount(RenderContext<T> rc) {
            return 1;
        }

        @Override
        protected void bindView(RenderContext<T> rc, T itm, ViewHolder vh) {
            // The int label is passed straight to setText for the title.
            vh.setText(vh.title, itm.getLabel());
        }

        @Override
        protected void bindDropDown(RenderContext<T> rc, T itm, DropDownHolder vh) {
            // Drop-down rows show the label as title and the description as comment.
            vh.setText(vh.title, itm.getLabel());
            vh.setText(vh.comment, itm.getDescription());
        }
    }
}
