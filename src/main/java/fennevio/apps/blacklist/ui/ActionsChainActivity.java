/*
 * Shows one action chain as a reorderable list and edits it. onCreate loads the optional profile
 * and entry list and the chain from the intent extras. If no chain is found, it asks for a name
 * and creates a new public chain, and it closes the screen when the user cancels or enters a blank
 * name. setupChain then appends this chain's id to the chain path, binds the adapter to the
 * chain's items and enables drag reordering. Adding an action either opens ActionSettingsActivity
 * for actions that report enabled or appends a bare item at once. Clicking an item opens its
 * settings.
 */
package fennevio.apps.blacklist.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.actions.ActionLinkToChain;
import fennevio.apps.blacklist.actions.ActionRegistry;
import fennevio.apps.blacklist.actions.Action;
import fennevio.apps.blacklist.actions.ActionType;
import fennevio.apps.blacklist.cache.ActionChain;
import fennevio.apps.blacklist.cache.EntryList;
import fennevio.apps.blacklist.cache.ProfileListManager;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.RawActionChainItem;
import fennevio.apps.blacklist.ui.spinner.ItemSpinnerAdapter;
import fennevio.apps.blacklist.ui.base.DialogHelper;
import fennevio.apps.blacklist.ui.base.PasswordListActivity;
import fennevio.apps.blacklist.ui.controls.TouchListView;

import java.util.ArrayList;
import java.util.List;

import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.annotations.InjectView;
import tiny.lib.misc.app.DialogUtils;
import tiny.lib.misc.app.ViewHolderBase;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.sorm.DatabaseProvider;

@InjectLayout( layout = "R.layout.actions_chain_activity" )
public class ActionsChainActivity extends PasswordListActivity implements TouchListView.DropListener {

	/**
	 * Renders chain items as a title plus a preview built by the item's registered Action. The
	 * activity calls notifyDataSetChanged after every change it makes to the chain.
	 */
	static class ActionsAdapter extends BaseAdapter {
		static class Holder extends ViewHolderBase {
			ViewGroup  frameContainer = (ViewGroup) findView( R.id.frame );
			TextView titleView = (TextView) findView( R.id.title );

			public Holder( View item ) {
				super( item );
			}
		}

		private List<RawActionChainItem> items;
		private Context context;
		private LayoutInflater inflater;

		@Override
		public Object getItem( final int position ) {
			return getChainItem( position );
		}

		public ActionsAdapter( Context context, List<RawActionChainItem> items ) {
			this.items = items;
			this.context = context;
			this.inflater = LayoutInflater.from( context );
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public RawActionChainItem getChainItem( final int position ) {
			return items.get( position );
		}

		@Override
		public long getItemId( final int position ) {
			// Row ids are the database _id of each chain item, not list positions.
			return items.get( position )._id;
		}

		@Override
		public View getView( final int position,  View convertView, final ViewGroup parent ) {
			Holder holder = Holder.obtain( Holder.class, convertView, context, parent, R.layout.actions_chain_list_item );
			final RawActionChainItem item = getChainItem(position);
			final Action action = ActionRegistry.getAction( item.actionType );

			holder.titleView.setText( item.actionType.getLabel() );

			// The current preview child, or null when the frame is empty, is passed to
			// createPreview so the action can reuse it. Only a different returned view replaces
			// the frame's content, and a null return leaves the frame empty.
			View v;
			if(  holder.frameContainer.getChildCount() > 0 ){
				v = holder.frameContainer.getChildAt( 0 );
			}
			else {
				v = null;
			}

			View preview = action.createPreview( context, item, v, holder.frameContainer );
			if( preview != v ) {
				holder.frameContainer.removeAllViews();
				if( preview != null )
					holder.frameContainer.addView( preview );
			}

			return holder.rootView;
		}

		@Override
		public int getItemViewType( final int position ) {
			// Type 0 is kept for action types the registry does not index, and every indexed type
			// gets index + 1; a registry index of 2 gives view type 3. Indexes must stay below
			// ActionType.values().length, or the type would exceed getViewTypeCount.
			final int itemIndex = ActionRegistry.indexOf(  items.get( position ).actionType );
			return itemIndex < 0 ? 0 : itemIndex + 1;
		};

		@Override
		public int getViewTypeCount() {
		 return ActionType.values().length + 1;
		};
	}

	private TouchListView listView;
	@InjectView( id = "R.id.btn_add" )
	private Button btnAddAction;
	private ActionsAdapter adapter;
	/**
	 * Set in onCreateContextMenu and read in onContextItemSelected, which does not look at the
	 * menu info itself.
	 */
	private int selectedPosition;
	/**
	 * Ids of the chains from the outermost down to this one; the last element is always this
	 * chain's id once setupChain has run.
	 */
	private int[] chainPath;
	private ProfileListManager profile;
	private EntryList entryList;
	private ActionChain chain;

	/**
	 * Drag-and-drop callback: the item at the old position is moved to index `to` inside the
	 * chain, then the list redraws.
	 */
	@Override
	public void onItemMoved( int from, int to ) {
		chain.moveItem( adapter.getChainItem( from ), to );
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		final BlacklistDb db = BlacklistDb.getInstance();

		listView = (TouchListView) getListView();

		// Only positive ids are looked up, so the -1 default and 0 both mean "no profile" (the
		// same holds for the list below).
		final int profileId = getIntExtra( "profile_id", -1 );
		if( profileId > 0 )
			profile = db.profiles.get( profileId );

		final int listId = getIntExtra( "list_id", -1 );
		if( listId > 0 )
			entryList = db.entryLists.get( listId );

		chain = db.actionChains.get( getIntent().getIntExtra( "chain_id", -1 ) );

		// While this dialog is open, adapter and chainPath are still null, which is why onResume
		// checks adapter. A confirmed non-blank name creates a public chain and continues with
		// setupChain; cancel or a blank name falls through to finish().
		if( chain == null ) {
			DialogHelper.createTemplateDialog( R.string.add_actions_set_title, 0, "", R.string.add_actions_set_hint,
					false, new DialogUtils.InputListener() {
						@Override
						public void onClick( DialogInterface di, int btn, String input ) {
							if( btn == DialogInterface.BUTTON_POSITIVE ) {
								input = input.trim();
								if( !StringUtils.isEmpty( input ) ) {
									chain = db.actionChains.createPublicChain();
									chain.chain.name = input;
									chain.chain.save();
									setupChain();
									return;
								}
							}
							finish();
						}
					}, new int[]{ R.string.add, R.string.cancel } ).show();
		}
		else {
			setupChain();
		}
	}

	private void setupChain() {
		// The incoming path gets one extra slot for this chain. For example, an incoming [4, 7]
		// with chain 9 gives [4, 7, 9], and no extra gives [9].
		chainPath = getIntent().getIntArrayExtra( "chains_path" );
		if( chainPath == null )
			chainPath = new int[ 1 ];
		else {
			final int[] temp = new int[ chainPath.length + 1 ];
			System.arraycopy( chainPath, 0, temp, 0, chainPath.length );
			chainPath = temp;
		}

		chainPath[ chainPath.length - 1 ] = chain.chain._id;

		adapter = new ActionsAdapter( this, chain.getItems() );
		listView.setAdapter( adapter );
		listView.setDropListener( this );

		registerForContextMenu( listView );
		// Public chains get their own action bar menu, and all other chains get the default one.
		getActionBarView().setBackButtonVisible( false );
		if( chain != null && chain.chain.isPublic )
			getActionBarView().setMenu( R.menu.actions_chain_activity );
		else
			getActionBarView().setMenu( R.menu.menu_default );
		refreshSubtitle();
	}

	/**
	 * Subtitle priority: a public chain shows its name; otherwise profile plus list, profile
	 * alone, or list alone; with none of these the subtitle is null.
	 */
	private void refreshSubtitle() {
		getActionBarView().setTitle( R.string.actions_set_title );
		String subtitle = null;
		if( chain != null && chain.chain.isPublic )
			subtitle = getString( R.string.actions_set_subtitle_public, chain.chain.name );
		else {
			if( profile != null ) {
				if( entryList == null )
					subtitle = getString( R.string.actions_set_subtitle_profile, profile.profile.name );
				else
					subtitle = getString( R.string.actions_set_subtitle_profile_list, entryList.list.name, profile.profile.name );
			}
			else if( entryList != null )
				subtitle = getString( R.string.actions_set_subtitle_list,  entryList.list.name );
		}
		getActionBarView().setSubTitle( subtitle );
	}

	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
		super.onCreateContextMenu( menu, v, menuInfo );
		selectedPosition = ( (AdapterView.AdapterContextMenuInfo)menuInfo ).position;
		getMenuInflater().inflate( R.menu.actions_chain_context, menu );
	}

	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		final int id = item.getItemId();
		if( id == R.id.btn_delete ) {
			// Deletion is by list position, which matches the adapter because both read the
			// chain's items in the same order.
			chain.deleteItemAt( DatabaseProvider.getDatabase(), selectedPosition );
			adapter.notifyDataSetChanged();
		}
		else if( id == R.id.btn_settings ) {
			openSettings( selectedPosition );
		}
		else return super.onContextItemSelected( item );

		return true;
	}

	@Override
	protected void onListItemClick( ListView l, View v, int position, long id ) {
		super.onListItemClick( l, v, position, id );
		openSettings( position );
	}

	/**
	 * An action whose isEnabled is false is treated as having no settings, so only a toast is
	 * shown.
	 */
	private void openSettings( final int position ) {
		final Action action = ActionRegistry.getAction( adapter.getChainItem( position ).actionType );
		if( !action.isEnabled() )
			Toast.makeText( this, R.string.no_settings_for_action, Toast.LENGTH_SHORT ).show();
		else
			startActivity( ActionSettingsActivity.createIntent( profile, entryList, chain.chain._id, chainPath, adapter.getChainItem( position )._id  ) );
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs again on returning from the settings screen, so the list and subtitle are redrawn
		// from the chain's current state.
		refreshSubtitle();
		if( adapter != null )
			adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick( View v ) {
		super.onClick( v );
		handleButton( v.getId() );
	}

	@Override
	public void onActionItemClick( MenuItem item ) {
		super.onActionItemClick( item );
		handleButton( item.getItemId() );
	}

	/**
	 * Both button clicks and action bar items are routed here by id.
	 */
	private void handleButton( int btnId ){
		if( btnId == R.id.btn_add )
			showAddActionDialog();
		else if( btnId == R.id.btn_rename )
			showRenameDialog();
	}

	private void showRenameDialog() {
		// Renaming only applies to public chains, so for others this does nothing. A blank name
		// keeps the old one, and the subtitle is still refreshed.
		if( chain.chain.isPublic ) {
			final DialogUtils.InputListener dialogListener = new DialogUtils.InputListener() {
				@Override
				public void onClick( DialogInterface dialog, int which, String text ) {
					if( which == DialogInterface.BUTTON_POSITIVE ) {
						text = text.trim();
						if( !StringUtils.isEmpty( text ) ) {
							chain.chain.name = text;
							chain.chain.save();
						}
						refreshSubtitle();
					}
				}
			};

			DialogHelper.createInputDialog( R.string.rename_action_set_title, 0, chain.chain.name, R.string.rename_action_set_hint,
					true, dialogListener, new int[]{ R.string.rename, R.string.cancel } ).show();
		}
	}

	/**
	 * Returns the same array when `type` is absent, otherwise a new array without it. For example,
	 * [A, Chain, B] without Chain gives [A, B].
	 */
	private ActionType[] withoutAction( ActionType[] actions, ActionType type ) {
		boolean changed = false;
		final ArrayList<ActionType> list = new ArrayList<ActionType>();
		for( final ActionType a : actions ) {
			if( a != type )
				list.add( a );
			else
				changed = true;
		}
		return changed ? list.toArray( new ActionType[ list.size() ] ) : actions;
	}

	/**
	 * Searches depth-first: it returns true at the first Block item, either directly or inside a
	 * chain linked through a Chain item whose target still exists.
	 */
	private boolean hasBlockAction( final ActionChain chain ) {
		boolean containsBlockAction = false;

		for( final RawActionChainItem item : chain.getItems() ) {
			if( item.actionType == ActionType.Block )
				return true;

			if( item.actionType != ActionType.Chain )
				continue;

			final int chain_id = ((ActionLinkToChain)ActionRegistry.getAction( ActionType.Chain )).getLinkedChainId( item );
			final ActionChain linkedChain = BlacklistDb.getInstance().actionChains.get(chain_id );

			containsBlockAction = linkedChain != null && hasBlockAction( linkedChain );
			if( containsBlockAction )
				return true;
		}

		return containsBlockAction;
	}

	private void showAddActionDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder( this );

		// Public chains may not link to other chains, and Block is offered only while neither this
		// chain nor any linked chain already holds one.
		ActionType[] actionTypes = ActionType.values();
		if( chain.chain.isPublic )
			actionTypes = withoutAction( actionTypes, ActionType.Chain );

		if( hasBlockAction( chain ) )
			actionTypes = withoutAction( actionTypes, ActionType.Block );

		final ItemSpinnerAdapter<ActionType> spinnerAdapter = new ItemSpinnerAdapter<ActionType>( this, actionTypes, true );

		// No item is preselected (-1). Enabled actions open the settings screen with the chosen
		// type; other actions are added to the chain directly. The dialog is dismissed in every
		// case, and any exception from the dismiss is ignored.
		final AlertDialog dlg = builder.setSingleChoiceItems( spinnerAdapter, -1, new DialogInterface.OnClickListener(){
				@Override
				public void onClick( DialogInterface dialog, int item ){
					final ActionType action = spinnerAdapter.getItem( item );
					if( action != null ) {
						if( ActionRegistry.getAction( action ).isEnabled() ) {
							final Intent intent = ActionSettingsActivity.createIntent( profile, entryList, chain.chain._id, chainPath, action );
							startActivity( intent );
						}
						else {
							final RawActionChainItem chainItem = new RawActionChainItem();
							chainItem.actionType = action;
							chain.addItem( DatabaseProvider.getDatabase(), chainItem );
							adapter.notifyDataSetChanged();
						}
					}

					try { dialog.dismiss(); } catch( Exception e ) {}
				}
			})
			.setCancelable( true )
			.create();

		// The adapter is built before the dialog exists, so it is switched to the dialog's context
		// once the dialog is created.
		spinnerAdapter.setContext( dlg.getContext() );
		dlg.show();
	}

	/**
	 * Extra keys match those read in onCreate and setupChain. Pass -1 for no profile, list or
	 * chain (a chain id of -1 makes the screen prompt for a new chain), and pass a null path for a
	 * top-level chain.
	 */
	public static Intent createIntent( final int profileId, final int listId, final int actionChainId, final int[] chainPath ) {
		final Intent intent = IntentUtils.createIntent( ActionsChainActivity.class );
		intent.putExtra( "chain_id", actionChainId );
		intent.putExtra( "chains_path", chainPath );
		intent.putExtra( "profile_id", profileId );
		intent.putExtra( "list_id", listId );
		return intent;
	}
}
