/*
 * Log rows that always render expanded, so that SMS text can wrap, inside a LogItemViewHolder.
 * Binding adds bit 4 to state and then runs the parent's binding.
 */
package fennevio.apps.blacklist.ui.renderers;

import android.view.View;
import android.view.ViewGroup;

import fennevio.apps.blacklist.db.raw.RawLogItem;
import fennevio.apps.blacklist.ui.base.ViewHolders;

import tiny.lib.misc.app.RenderContext;
import tiny.lib.misc.app.adapter.ItemRenderers;

public class RawLogItemRenderer extends LogItemRenderer {

	public RawLogItemRenderer(ItemRenderers.Config config) {
		super(config);
	}

	@SuppressWarnings("unchecked")
	public <C extends ViewHolders.GenericEntryViewHolder<RawLogItem>> C createViewHolder(RenderContext<RawLogItem> context,
			RawLogItem item, ViewGroup parent, int flags) {
		// Unchecked cast: the caller's holder type must accept a LogItemViewHolder.
		return (C)new ViewHolders.LogItemViewHolder<RawLogItem>(context.getContext(), parent, flags);
	}

	@Override
	protected void bindViewHolder(RenderContext<RawLogItem> context, final RawLogItem item, int position, View view,
			ViewHolders.GenericEntryViewHolder<RawLogItem> holder, int state, int flags) {
		// raw log items are always rendered expanded (state bit 4)
		if ((state & 4) == 0) {
			state |= 4;
		}
		super.bindViewHolder(context, item, position, view, holder, state, flags);
	}

	/**
	 * Raw-typed override of createHolder: every holder is a LogItemViewHolder.
	 */
	@Override
	public ViewHolders.GenericEntryViewHolder createHolder(RenderContext renderContext, RawLogItem item,
			ViewGroup parent, int flags) {
		// Routes the raw-typed framework call to the generic factory above.
		return createViewHolder(renderContext, item, parent, flags);
	}
}
