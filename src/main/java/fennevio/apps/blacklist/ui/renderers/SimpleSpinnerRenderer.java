package fennevio.apps.blacklist.ui.renderers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fennevio.apps.blacklist.R;

import tiny.lib.misc.app.ItemRenderer;
import tiny.lib.misc.app.RenderContext;
import tiny.lib.misc.app.ViewHolderBase;

/**
 * Spinner renderer with two layouts: a drop-down row with title and comment, and a closed view
 * with title only. Subclasses fill in the text.
 */
public abstract class SimpleSpinnerRenderer<T> implements ItemRenderer<T> {

	protected static class DropDownHolder extends ViewHolderBase {
		public TextView comment;

		public TextView title;

		public DropDownHolder(View view) {
			super(view);
			this.title = findView(R.id.title);
			this.comment = findView(R.id.comment);
		}
	}

	protected static class ViewHolder extends ViewHolderBase {
		public TextView title;

		public ViewHolder(View view) {
			super(view);
			this.title = findView(R.id.title);
		}
	}

	@Override
	public int getItemViewType(RenderContext<T> context, T item, int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount(RenderContext<T> renderContext) {
		return 1;
	}

	@Override
	public View createView(RenderContext<T> context, T item, ViewGroup parent, int flags) {
		View v;
		// flag 2 marks the drop-down view
		if ((flags & 2) == 2) {
			v = context.getInflater().inflate(R.layout.simple_spinner_adapter_item, parent, false);
			// The holder is not kept here; bindView gets it back from the view with
			// ViewHolderBase.fromView.
			new DropDownHolder(v);
		} else {
			v = context.getInflater().inflate(R.layout.simple_spinner_adapter_view, parent, false);
			new ViewHolder(v);
		}
		return v;
	}

	@Override
	public void bindView(RenderContext<T> context, T item, int position, View view, int state, int flags) {
		// Bit 2 of flags picks the drop-down holder. The view must have been inflated with the
		// matching layout, or the cast fails.
		if ((flags & 2) == 2) {
			bindDropDown(context, item, (DropDownHolder)ViewHolderBase.fromView(view));
		} else {
			bindView(context, item, (ViewHolder)ViewHolderBase.fromView(view));
		}
	}

	protected abstract void bindDropDown(RenderContext<T> context, T item, DropDownHolder viewHolder);

	protected abstract void bindView(RenderContext<T> context, T item, ViewHolder viewHolder);

}
