/*
 * Base list-item renderer that builds every row around a GenericEntryViewHolder and leaves only
 * the row-specific filling to subclasses. createView asks createHolder for a holder, hands it the
 * item and returns the holder's root view. bindView later recovers that holder from the recycled
 * view's tag, clears it with reset, and reapplies item, flags, state and any click listener. Only
 * after that does it call bindViewHolder, so subclasses always start from a freshly reset holder.
 */
package fennevio.apps.blacklist.ui.renderers;

import android.view.View;
import android.view.ViewGroup;

import fennevio.apps.blacklist.ui.base.ViewHolders;

import tiny.lib.misc.app.RenderContext;
import tiny.lib.misc.app.adapter.ItemRenderers;

public abstract class BaseEntryRenderer<T> extends ItemRenderers.Renderer<T> {
	private ViewHolders.ItemClickListener<T> viewHolderListener;
	private volatile boolean     ready           = false;
	private long                 refreshInterval = 1000;

	public BaseEntryRenderer () {
		super();
	}

	public BaseEntryRenderer ( final ItemRenderers.Config config) {
		super(config);
	}

	/**
	 * The default builds a plain GenericEntryViewHolder from the render context's Context, the
	 * parent and the flags; subclasses may override it to build another holder type, and the
	 * result is cast to whatever C the caller expects.
	 */
	public <C extends ViewHolders.GenericEntryViewHolder<T>> C createHolder ( final RenderContext<T> context, final T item, final ViewGroup parent, final int flags) {
		return (C) new ViewHolders.GenericEntryViewHolder<T>(
				context.getContext(), parent, flags);
	}

	/**
	 * Final so every row is created through createHolder; the returned view must carry the holder
	 * as its tag, because bindView reads the holder back from there.
	 */
	@Override
	public final View createView ( final RenderContext<T> context, final T item, final ViewGroup parent, final int flags) {
		final ViewHolders.GenericEntryViewHolder<T> holder = createHolder(context, item, parent, flags);
				
		holder.setItem(item);		
		return holder.rootView;
	}

	@Override
	public final void bindView ( final RenderContext<T> context, final T item, final int itemIndex, final View convertView, final int state, final int flags) {
		final ViewHolders.GenericEntryViewHolder<T> holder = (ViewHolders.GenericEntryViewHolder<T>) convertView.getTag();
		// reset runs before anything is applied, so the item, flags, state and listener set below
		// are not undone by it.
		holder.reset( );
		holder.setItem(item);
		holder.setFlags(flags);
		holder.setState(state);
		// The listener is only applied when one has been set; with none, the holder keeps whatever
		// reset left.
		if ( viewHolderListener != null)
			holder.setClickListener(viewHolderListener);
		bindViewHolder(context, item, itemIndex, convertView, holder, state, flags);
	}

	protected abstract void bindViewHolder ( final RenderContext<T> context, final T item, final int itemIndex, final View convertView, final ViewHolders.GenericEntryViewHolder<T> holder, final int state, final int flags);

	/**
	 * Takes effect on the next bindView of each row; rows already bound keep the listener they
	 * were given.
	 */
	public void setViewHolderListener ( final ViewHolders.ItemClickListener<T> viewHolderListener) {
		this.viewHolderListener = viewHolderListener;
	}
}
