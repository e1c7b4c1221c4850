/*
 * Lists all public action chains and opens ActionsChainActivity to edit, rename or create one.
 * Each row shows the chain name, an edit button and icons built from the ids the chain collects;
 * the renderer caches these ids per chain and reloads them when missing or stale. Row clicks, the
 * edit button and the rename menu item all open the chain editor for that chain; the add button
 * opens it with chain id -1 so that a new chain is named there. The last chain opened is kept in
 * `selected` so that onResume can invalidate its cached icons. Deleting is disabled for chains
 * that report being in use.
 */
package fennevio.apps.blacklist.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.ActionChain;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.ui.base.PasswordListActivity;
import fennevio.apps.blacklist.ui.base.ViewHolders;
import fennevio.apps.blacklist.ui.renderers.BaseEntryRenderer;

import java.util.ArrayList;

import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.app.ItemListAdapter;
import tiny.lib.misc.app.RenderContext;
import tiny.lib.misc.utils.IntentUtils;

@InjectLayout( layout = "R.layout.generic_list_activity" )
public class ActionsGroupsActivity extends PasswordListActivity implements ViewHolders.ItemClickListener<ActionChain> {

	/**
	 * prepareItem stores the ids from chain.collect under the chain with putValue. bindViewHolder
	 * reads them back with lookup; when they are absent or isStale reports the chain stale, it
	 * shows no icons and calls loadItemState instead.
	 */
	private static class GroupRenderer extends BaseEntryRenderer<ActionChain> {
		/**
		 * Wraps the collected id list so it is cached as a single value per chain.
		 */
		private class SelectedIds {
			ArrayList<Integer> ids;
			public SelectedIds( ArrayList<Integer> ids ) {
				this.ids = ids;
			}
		}

		public GroupRenderer() {}

		@Override
		protected void prepareItem( ActionChain a, int position ) {
			final ArrayList<Integer> ids = new ArrayList<Integer>();
			a.collect( ids );
			putValue( a, new SelectedIds( ids ) );
			super.prepareItem( a, position );
		}

		@Override
		protected void bindViewHolder( RenderContext<ActionChain> context, ActionChain item, int position, View view,
				ViewHolders.GenericEntryViewHolder<ActionChain> holder, int state, int flags ){
			holder.setTitle( item.chain.name );
			holder.setButton1Icon( R.drawable.ic_edit );

			final SelectedIds ids = (SelectedIds) lookup( item );
			if( ids == null || isStale( item ) ) {
				holder.setIcons( null );
				loadItemState( item, position );
			} else
				holder.setIcons( ids.ids );
		}
	}

	ItemListAdapter<ActionChain> adapter;
	GroupRenderer renderer;
	/**
	 * The last chain opened or acted on from this screen; onResume invalidates only this chain's
	 * cached render state.
	 */
	ActionChain selected;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		actionBar.setTitle( R.string.actions_groups_title );
		actionBar.setMenu( R.menu.menu_default );

		renderer = new GroupRenderer();
		adapter = new ItemListAdapter<ActionChain>( this, BlacklistDb.getInstance().actionChains.getPublicChains(), 0, renderer );

		((GroupRenderer)adapter.getRenderer()).setViewHolderListener( this );

		setListAdapter( adapter );

		getListView().setOnCreateContextMenuListener( this );
	};

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Releases the renderer before the activity's own onStop.
		renderer.release();
	  super.onStop();
	}

	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
		new MenuInflater( this ).inflate( R.menu.menu_generic_entry, menu );
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		final ActionChain chain = adapter.getItem( info.position );
		// Only the delete entry is disabled for chains in use; the other entries stay enabled.
		if( chain != null && chain.isInUse() ) {
			final MenuItem mi = menu.findItem( R.id.menu_delete );
			mi.setEnabled( false );
		}

		super.onCreateContextMenu( menu, v, menuInfo );
	}

	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		// Cleared first, so that only the rename and delete entries leave a chain selected. The
		// base class result is returned in every case.
		selected = null;
		if( item != null && item.getMenuInfo() != null && item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo ) {
			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			switch( item.getItemId() ) {
				case R.id.menu_rename:
					selected = adapter.getItem( info.position );
					// -1 for profile and list and a null path open the chain as a top-level public
					// chain.
					startActivity( ActionsChainActivity.createIntent( -1, -1, selected.chain._id, null ) );
					break;

				case R.id.menu_delete: {
					selected = adapter.getItem( info.position );
					final BlacklistDb db = BlacklistDb.getInstance();
					db.actionChains.delete( selected );
					adapter.notifyDataSetChanged();
				} break;
			}
		}
		return super.onContextItemSelected( item );
	}

	@Override
	public void onItemButtonClick( View view, ActionChain entry ) {
		selected = entry;
		startActivity( ActionsChainActivity.createIntent( -1, -1, entry.chain._id, null ) );
	}

	@Override
	protected void onResume() {
		super.onResume();
		if( selected != null )
			renderer.invalidate( selected );

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick( View v ) {
		super.onClick( v );
		handleButtonId( v.getId() );
	}

	@Override
	public void onActionItemClick( MenuItem item ) {
		super.onActionItemClick( item );
		handleButtonId( item.getItemId() );
	}

	private void handleButtonId( int itemId ) {
		switch( itemId ) {
			case R.id.btn_add:
				// Chain id -1 is not found by the editor, so it prompts for a name and creates a
				// new public chain.
				startActivity( ActionsChainActivity.createIntent( -1, -1, -1, null ) );
			break;
		}
	}

	public static Intent createIntent() {
		return IntentUtils.createIntent( ActionsGroupsActivity.class );
	}

	@Override
	protected void onListItemClick( ListView l, View v, int position, long id ) {
		selected = adapter.getItem( position );
		startActivity( ActionsChainActivity.createIntent( -1, -1, selected.chain._id, null ) );
	}
}
