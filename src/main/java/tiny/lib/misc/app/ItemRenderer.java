/*
 * Draws rows in two steps: createView builds a view only when none is recycled, and bindView fills
 * it on every display with the item, position, state and flags. View types keep recycled views
 * matched to the rows that use them.
 */
package tiny.lib.misc.app;

import android.view.View;
import android.view.ViewGroup;

/**
 * Creates and binds the rows of an adapter. flags are the adapter's mode bits (1 advanced buttons,
 * 4 selectable, 8 draggable) plus 2 for a drop-down row; state bits are 1 checked, 2 disabled and
 * 4 expanded.
 */
public interface ItemRenderer<T> {
    View createView(RenderContext<T> context, T item, ViewGroup parent, int flags);

    void bindView(RenderContext<T> context, T item, int position, View view, int state, int flags);

    int getItemViewType(RenderContext<T> context, T item, int position);

    int getViewTypeCount(RenderContext<T> context);
}
