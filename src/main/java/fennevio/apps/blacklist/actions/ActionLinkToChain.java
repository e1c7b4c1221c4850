/*
 * Lets one action run another stored action chain, chosen by the int parameter at key 1. execute
 * and runChain look that id up in the shared chain manager and forward to the linked chain's
 * execute or test; an id below 1 or a failed lookup gives false. The settings view fills a spinner
 * with the public chains, minus any excluded ids. SettingsHolder keeps the current choice in
 * selectedId, and saveSettingsWithIds writes it back to key 1. The preview shows the linked
 * chain's name, and addIconIds collects that chain's icons.
 */
package fennevio.apps.blacklist.actions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.ActionChain;
import fennevio.apps.blacklist.cache.ActionChainManager;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.RawActionChainItem;
import fennevio.apps.blacklist.ui.ActionsChainActivity;
import fennevio.apps.blacklist.ui.renderers.SimpleSpinnerRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tiny.lib.misc.app.ItemListAdapter;
import tiny.lib.misc.app.RenderContext;
import tiny.lib.misc.app.ViewHolderBase;
import tiny.lib.misc.utils.ReadOnlyListWrapper;
import tiny.lib.misc.utils.ItemList;

public class ActionLinkToChain extends BaseAction {

	private ActionChainManager actionRepository = BlacklistDb.getInstance().actionChains;

	/**
	 * Returns -1 when key 1 was never set. Every caller treats an id below 1 as "no linked chain".
	 */
	public int getLinkedChainId(ActionParams params) {
		return params.getInt(1, -1);
	}
	
	@Override
	public boolean execute(Reason reason, ActionParams actionParams) {
		final int chainId = getLinkedChainId(actionParams);
		boolean res = false;
		// Ids 0 and -1 skip the lookup entirely, so an unconfigured link simply reports false.
		if (chainId >= 1) {
			final ActionChain chain = BlacklistDb.getInstance().actionChains.get(chainId);			
			// The null check short-circuits, so a chain deleted after linking yields false instead
			// of a call on null.
			res = (chain != null) && chain.execute(reason);
		}
		return res;
	}	

	@Override
	public boolean runChain(Reason reason, ActionParams actionParams, List<RawActionChainItem> previousElems, ActionChain.Visitor visitor) {
		final int chainId = getLinkedChainId(actionParams);
		boolean res = false;
		if (chainId >= 1) {
			final ActionChain chain = BlacklistDb.getInstance().actionChains.get(chainId);			
			// previousElems and visitor are passed through unchanged, so the linked chain is
			// tested as part of the caller's traversal rather than as a fresh one.
			res = (chain != null) && chain.test(reason, previousElems, visitor);
		}
		return res;
	}	
	
	@Override
	public View createPreview(Context context, ActionParams actionParams, View convertView, ViewGroup parent) {		
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.action_link_to_chain_preview, parent, false);
		assert (view != null);
		final TextView tv = (TextView) view;
		// With no link configured, the id -1 is still looked up. Any null result shows the
		// no_action text.
		final ActionChain action = actionRepository.get(getLinkedChainId(actionParams));		
		if (action == null) {
			tv.setText(R.string.no_action);
		} else {
			tv.setText(action.chain.name);		
		}
		return view;
	}

	@Override
	public View createViewWithIds(Context context, ActionParams actionParams, View convertView, ViewGroup parent, int[] excludedActions) {
		final SettingsHolder settings = SettingsHolder.obtain(SettingsHolder.class, convertView, context, parent, R.layout.action_spinner_settings);
		// The list is rebuilt each time the view is created, so chains added since the last time
		// appear in the spinner.
		settings.populate(excludedActions);
		settings.adapter.notifyDataSetChanged();
		// Must follow populate, because selectAction looks the chain up in the items list that
		// populate builds.
		settings.selectAction(actionRepository.get(getLinkedChainId(actionParams)));

		return settings.rootView;
	}

	@Override
	public boolean saveSettingsWithIds(ActionParams actionParams, View view, int[] excludedActions) {
		final SettingsHolder settings = SettingsHolder.fromView(view);
		// Stores -1 when nothing was chosen, which execute and runChain then ignore.
		actionParams.setInt(1, settings.selectedId);		
		return true;
	}

	private static class SettingsHolder extends ViewHolderBase 
								        implements View.OnClickListener, AdapterView.OnItemSelectedListener {
		Spinner						spinner;
		View						addButton;
		View						editButton;
		/**
		 * -1 means no chain selected, the same default getLinkedChainId returns.
		 */
		int							selectedId = -1;
		ItemListAdapter<ActionChain> adapter;
		/**
		 * Holds the filtered list the adapter shows, so positions in items match spinner
		 * positions.
		 */
		ItemList<ActionChain> 				items;
		private int[] excludedIds;
		
		public SettingsHolder(View view) {
			super(view);
					
			spinner = findView( R.id.sp_items );
			((TextView) findView( R.id.title )).setText( R.string.linked_actions_chain );
			addButton = findView( R.id.btn_add );
			editButton = findView( R.id.btn_edit );
			addButton.setOnClickListener( this );
			editButton.setOnClickListener( this );
		}

		public void populate(int[] excludedIds) {
			this.excludedIds = excludedIds;

			items = BlacklistDb.getInstance().actionChains.getPublicChains();

			if (excludedIds != null) {
				// binarySearch needs a sorted array, so the caller's array is sorted in place. For
				// example, excluded {7, 3} becomes {3, 7}, and then a chain with _id 3 is left
				// out.
				Arrays.sort(excludedIds);

				final ArrayList<ActionChain> filteredList = new ArrayList<ActionChain>(items.size());

				// leave out the chains whose ids are excluded
				for (ActionChain e : items) {
					if ( Arrays.binarySearch(excludedIds, e.chain._id) < 0) {
						filteredList.add(e);
					}
				}
				items = new ReadOnlyListWrapper<ActionChain>(filteredList);
			}
			// A new adapter is created on every populate, replacing any earlier one on the reused
			// spinner.
			adapter = new ItemListAdapter<ActionChain>(spinner.getContext(), items, 0, new ActionChainSpinnerRenderer());
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(this);

		}
		
		public void selectAction(ActionChain action) {
			// selectedId is also set here from the given chain, so it is correct even before the
			// spinner reports a selection. A null chain sets -1.
			spinner.setSelection(items.indexOf(action));
			selectedId = action != null ? action.chain._id : -1;
		}
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			final ActionChain action = adapter.getItem(position);			
			// Editing is offered only for public chains.
			setVisible(editButton, action != null && action.chain.isPublic);
			selectedId = action != null ? action.chain._id : -1;
		}

	    @Override
	    public void onNothingSelected(AdapterView<?> arg0) {			
			setVisible(editButton, false);
	    }
		
		@Override
		public void onClick(View view) {
			final Context context = spinner.getContext();
			final int id = view.getId();
			if (id == R.id.btn_edit) {
				// The edit button does nothing until a real chain (id 1 or above) is chosen.
				if (selectedId >= 1) {
					context.startActivity( ActionsChainActivity.createIntent(-1, -1, selectedId, excludedIds) );
				}
			} else if (id == R.id.btn_add) {
				// An id of -1 opens the chain editor for a new chain. excludedIds is passed along
				// as well.
				context.startActivity( ActionsChainActivity.createIntent(-1, -1, -1, excludedIds) );
			}
		}
	}

	/**
	 * Renders a chain by its name only, with one view type and the drop-down comment hidden.
	 */
	private static class ActionChainSpinnerRenderer extends SimpleSpinnerRenderer<ActionChain> {

		@Override
		protected void bindView(RenderContext<ActionChain> ctx, ActionChain model, ViewHolder holder) {
			holder.setText(holder.title, model.chain.name);				
		}

		@Override
		protected void bindDropDown(RenderContext<ActionChain> ctx, ActionChain model, DropDownHolder holder) {
			holder.setText(holder.title, model.chain.name);
			holder.setVisible(holder.comment, false);
		}

		@Override
		public int getItemViewType(RenderContext<ActionChain> sctx, ActionChain item, int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount(RenderContext<ActionChain> sctx) {
			return 1;
		}        
	}

	@Override
	public void addIconIds(ActionParams actionParams, ArrayList<Integer> list) {
		final ActionChain action = actionRepository.get(getLinkedChainId(actionParams));
		if (action != null) {
			// Only a link that resolves to a chain contributes icons, via that chain's collect.
			action.collect(list);
		}
	}
}
