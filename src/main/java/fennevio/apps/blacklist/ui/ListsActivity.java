/*
 * Shows the blacklist's entry lists and lets the user add, rename, delete or export them, or clear
 * their log entries. When started with a positive profile id it switches to picking mode: it
 * offers only the lists that profile does not use yet and returns the chosen list's id as the
 * activity result. run() rebuilds the adapter on a background thread and installs it on the UI
 * thread, and each add, rename or delete reruns it. The profile field, set once in onCreate,
 * decides the mode, the renderer flag, the subtitle, what a row click does and the help link.
 * Renames and confirmed deletes also rewrite the reasonList column of the log table in the
 * background.
 */
package fennevio.apps.blacklist.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.ActionChain;
import fennevio.apps.blacklist.cache.Entry;
import fennevio.apps.blacklist.cache.EntryList;
import fennevio.apps.blacklist.cache.ProfileListEntry;
import fennevio.apps.blacklist.cache.ProfileListManager;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.EntryType;
import fennevio.apps.blacklist.db.raw.RawLogItem;
import fennevio.apps.blacklist.ui.base.DialogHelper;
import fennevio.apps.blacklist.ui.base.PasswordListActivity;
import fennevio.apps.blacklist.ui.base.ViewHolders;
import fennevio.apps.blacklist.ui.renderers.GroupRenderer;
import fennevio.apps.blacklist.utils.LogUtils;
import fennevio.apps.blacklist.utils.NumberParser;

import java.io.File;
import java.util.Arrays;

import tiny.lib.log.AppLog;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.annotations.InjectView;
import tiny.lib.misc.app.DialogUtils;
import tiny.lib.misc.app.ItemListAdapter;
import tiny.lib.misc.io.TextFileWriter;
import tiny.lib.misc.utils.ItemList;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.misc.utils.ThreadUtils;
import tiny.lib.sorm.Database;
import tiny.lib.sorm.DatabaseProvider;
import tiny.lib.sorm.PersistentQueries;
import tiny.lib.ui.widget.TooltipView;

@InjectLayout(value = "R.layout.generic_list_activity")
public class ListsActivity
	extends PasswordListActivity
	implements ViewHolders.ItemClickListener<EntryList>, Runnable, DialogUtils.InputListener
{
	@InjectView(value = "R.id.tooltip_popup_view")
	TooltipView tooltipView;

	/**
	 * A profileId above zero opens the screen in picking mode; zero or less shows all lists for
	 * editing.
	 */
	public static Intent createIntent(final Context ctx, final int profileId)
	{
		final Intent intent = new Intent(ctx, BackgroundExecutor.resolveClass(ListsActivity.class));
		intent.putExtra("profile_id", profileId);
		return intent;
	}

	/**
	 * Stays null when all lists are shown; a non-null value means picking mode, and every
	 * mode-dependent branch tests it.
	 */
	private ProfileListManager profile;
	/**
	 * Replaced on every run(), and null until the first run() has assigned it, which is why the
	 * handlers check it before use.
	 */
	private ItemListAdapter<EntryList> listAdapter;
	private GroupRenderer renderer;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getActionBarView().setMenu(R.menu.menu_default);
		getActionBarView().setTitle(R.string.lists);

		if (AppSettings.isTooltipsEnabled())
			tooltipView.show(R.string.tooltip_lists_activity, tooltipView, TooltipView.Direction.DownFloating, TooltipView.Anchor.Top);

		// A missing extra yields 0, which keeps the activity in the plain browsing mode.
		final int profileId = getIntExtra("profile_id", 0);
		if (profileId > 0)
		{
			profile = BlacklistDb.getInstance().profiles.get(profileId);
			getActionBarView().setTitle(R.string.select_list);
		}

		// The renderer is built with true only in picking mode.
		renderer = new GroupRenderer(profile != null);
		renderer.setViewHolderListener(this);

		// The result stays canceled unless returnSelectedList sets RESULT_OK, so backing out of
		// picking mode reports no selection.
		setResult(RESULT_CANCELED);

		getListView().setOnCreateContextMenuListener(this);

		// The first load runs off the UI thread; run() itself posts the adapter back to the UI
		// thread.
		ThreadUtils.runInBackground(this);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
	{
		final MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.menu_lists, menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		if ((item != null) && (item.getMenuInfo() != null))
		{
			if (item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo)
			{
				// cmi.position is the row that was long-pressed and indexes straight into
				// listAdapter.
				final AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

				switch (item.getItemId())
				{
					case R.id.menu_clear_from_logs:

						if (listAdapter.getItem(cmi.position) != null)
						{
							clearLogs(listAdapter.getItem(cmi.position));
							break;
						}

						break;

					// Rename and delete pass the item on even when it is null, because renameList
					// and deleteList ignore a null list.
					case R.id.menu_rename:

						if (listAdapter != null)
						{
							renameList(listAdapter.getItem(cmi.position));
							break;
						}

						break;

					case R.id.menu_delete:

						if (listAdapter != null)
						{
							deleteList(listAdapter.getItem(cmi.position));
							break;
						}

						break;

					case R.id.menu_export_to_file:

						if (listAdapter.getItem(cmi.position) != null)
						{
							exportList(listAdapter.getItem(cmi.position));
							break;
						}

						break;
				}
			}
		}

		// Always defers to the superclass, whether or not a case above handled the item.
		return super.onContextItemSelected(item);
	}

	private void exportList(final EntryList entryList)
	{
		// The default target is the external storage directory plus the list name, e.g. list
		// "Spam" gives ".../documents/call_master/Spam.fpf". The user can edit it in the dialog.
		final String path = Environment.getExternalStorageDirectory() + "/documents/call_master/" + entryList.list.name + ".fpf";
		DialogUtils.createInputDialog(getString(R.string.export_list), getString(R.string.msg_export_list), path, null, true,
				new DialogUtils.InputListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which, final String input)
					{
						// Only the positive button with a non-empty path starts the export; cancel
						// or an empty path does nothing.
						if ((which == DialogInterface.BUTTON_POSITIVE) && !StringUtils.isEmpty(input))
						{
							DialogUtils.runWithProgress(R.string.export, R.string.msg_exporting, true, new DialogUtils.Callback()
							{
								@Override
								public void doInBackground(final DialogUtils.Holder progressInfo)
								{
									final File f = new File(input);
									// The result of mkdirs is not checked; if the folder still
									// does not exist, opening the writer throws.
									f.getParentFile().mkdirs();

									try
									{
										final TextFileWriter writer = TextFileWriter.open(f.getAbsolutePath());

										// only number entries are exported
										for (final Entry e : entryList.getAll())
										{
											if (e.entry.type == EntryType.Number)
											{
												// A user-given name is encoded together with the
												// number. A generated name is dropped, so only the
												// number is written for that entry.
												writer.write((!e.entry.isGenName) ?
														NumberParser.joinEncoded(e.entry.number, e.entry.name) :
														NumberParser.joinEncoded(new String[]{e.entry.number}));

												writer.write("\n");
											}
										}

										writer.close();
									}
									catch (Exception e)
									{
										// reaches onFinished as success == false
										throw new RuntimeException(e);
									}
								}

								@Override
								public void onFinished(final DialogUtils.Holder progressInfo, final boolean success)
								{
									// success is false when doInBackground threw, so a failed open
									// or write shows the generic error toast.
									Toast.makeText(ListsActivity.this, getString(success ? R.string.export_complete : R.string.error), Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onCancel(final DialogUtils.Holder progressInfo)
								{}
							}, 0, false);
						}
					}
				}, R.string.export, R.string.cancel)
				.show();
	}

	private void clearLogs(final EntryList entryList)
	{
		if (entryList != null)
		{
			// The progress dialog is shown on the UI thread before the background work starts, and
			// it is dismissed whether pushToLogs succeeds or fails.
			final ProgressDialog dialog = DialogHelper.createProgressDialog(0, R.string.msg_clearing_logs, true, false);
			dialog.show();

			ThreadUtils.runInBackground(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						LogUtils.pushToLogs(entryList);
					}
					catch (Exception ex)
					{
						// Failures are only logged; the user sees no error, only the dialog
						// closing.
						AppLog.error("pushToLogs failed", ex);
					}

					BackgroundExecutor.post(new Runnable()
					{
						@Override
						public void run()
						{
							// Any exception from dismiss is swallowed, e.g. if the dialog's window
							// is already gone.
							try { dialog.dismiss(); }
							catch (Exception ignored)
							{}
						}
					});
				}
			});
		}
	}

	@Override
	protected void onStop()
	{
		// Releases the renderer on every stop, not just on finish.
		renderer.release();
		super.onStop();
	}

	/**
	 * Blanks reasonList on every log row whose value equals the given list name. Single quotes are
	 * doubled, so O'Neil is matched as 'O''Neil'. String.valueOf turns a null name into the text
	 * "null".
	 */
	private void clearReasonInLogs(final String reason)
	{
		final Database db = DatabaseProvider.getDatabase();
		// quotes are doubled so that the name stays a single SQL literal
		db.execute("UPDATE " + PersistentQueries.tableName(RawLogItem.class) + " set reasonList = '' where reasonList = '"
				+ String.valueOf(reason).replace("'", "''") + "'");
	}

	private void deleteListConfirmed(final int which, final EntryList entryList)
	{
		// Only the positive button deletes; any other button leaves the list untouched.
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			// The log update runs on its own thread, separate from the delete and the reload
			// below, so these steps are not ordered against each other.
			ThreadUtils.runInBackground(new Runnable()
			{
				@Override
				public void run()
				{
					clearReasonInLogs(entryList.list.name);
				}
			});

			final BlacklistDb db = BlacklistDb.getInstance();
			db.entryLists.delete(entryList);

			ThreadUtils.runInBackground(this);
		}
	}

	private void deleteList(final EntryList entryList)
	{
		if (entryList != null)
		{
			// A list with entries, or one used by a profile, needs confirmation first. An empty
			// list used by no profile is deleted at once, without touching the logs.
			if (entryList.getAll().size() > 0)
			{
				DialogHelper.createAlert(R.string.confirm, R.string.confirm_delete_list, true, new DialogInterface.OnClickListener()
				                                                               {
					                                                               @Override
					                                                               public void onClick(final DialogInterface dialogInterface, final int i)
					                                                               {
						                                                               deleteListConfirmed(i, entryList);
					                                                               }
				                                                               }, R.string.delete, R.string.cancel
				).show();
			}
			else if (entryList.getProfiles().size() > 0)
			{
				DialogHelper.createAlert(R.string.confirm, R.string.confirm_delete_list_in_profiles, true, new DialogInterface.OnClickListener()
				                                                                           {
					                                                                           @Override
					                                                                           public void onClick(final DialogInterface dialogInterface, final int i)
					                                                                           {
						                                                                           deleteListConfirmed(i, entryList);
					                                                                           }
				                                                                           }, R.string.delete, R.string.cancel
				).show();
			}
			else
			{
				final BlacklistDb db = BlacklistDb.getInstance();
				db.entryLists.delete(entryList);

				ThreadUtils.runInBackground(this);
			}
		}
	}

	private void renameList(final EntryList entryList)
	{
		if (entryList != null)
		{
			// The dialog is prefilled with the current name.
			DialogHelper.createInputDialog(R.string.rename_list, 0, entryList.list.name, R.string.add_list_hint, true,
					new DialogUtils.InputListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which, final String input)
						{
							if ((which == DialogInterface.BUTTON_POSITIVE) && !StringUtils.isEmpty(input))
							{
								// The old name is captured before the list is renamed, because the
								// background update can run after the name is overwritten below.
								final String oldName = entryList.list.name;

								ThreadUtils.runInBackground(new Runnable()
								{
									@Override
									public void run()
									{
										final Database db = DatabaseProvider.getDatabase();
										// quotes are doubled so that the names stay single SQL literals
										db.execute("UPDATE " + PersistentQueries.tableName(RawLogItem.class) + " set reasonList=\""
												+ input.replace("\"", "\"\"") + "\" where reasonList = '"
												+ String.valueOf(oldName).replace("'", "''") + "'");
									}
								});

								// The list is saved on the calling thread, and only then is the
								// screen reloaded.
								entryList.list.name = input;
								entryList.list.save();

								ThreadUtils.runInBackground(ListsActivity.this);
							}
						}
					}, R.string.rename, R.string.cancel)
					.show();
		}
	}

	@Override
	public void onActionItemClick(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.btn_add:

				// Passes this activity as the listener, so the typed name arrives in
				// onClick(dialog, which, input).
				DialogHelper.createInputDialog(R.string.add_list, 0, null, R.string.add_list_hint, true, this, R.string.add, R.string.cancel)
						.show();

				break;

			default:
				super.onActionItemClick(item);
				break;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Before the first load the adapter is null and nothing is refreshed; afterwards the
		// renderer refreshes and every row rebinds.
		if (listAdapter != null)
		{
			((GroupRenderer) listAdapter.getRenderer()).refresh();
			listAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void run()
	{
		final ItemList<EntryList> lists = BlacklistDb.getInstance().entryLists.getAll();

		if (profile != null)
		{
			final ItemList<ProfileListEntry> listEntries = profile.getItems();
			// The profile's list ids are collected and sorted so that binarySearch can test
			// membership. For example, a profile using lists 7 and 3 gives [3, 7]; list 5 returns
			// a negative index and is offered, while list 7 is not.
			final int[] listIds = new int[listEntries.size()];
			int i = 0;

			for (final ProfileListEntry e : listEntries)
				listIds[i++] = e.getListId();

			Arrays.sort(listIds);

			// In picking mode the adapter starts empty, and each offered list is added later on
			// the posted runnables below. The browsing branch gets all lists at once.
			listAdapter = new ItemListAdapter<EntryList>(this, null, 2, renderer);

			// offer only the lists that the profile does not use yet
			for (final EntryList entryList : lists)
				if (Arrays.binarySearch(listIds, entryList.list._id) < 0)
					BackgroundExecutor.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (listAdapter != null)
								listAdapter.add(entryList);
						}
					});
		}
		else
			listAdapter = new ItemListAdapter<EntryList>(this, lists, 1, renderer);

		// Both the subtitle and the adapter swap touch views, so they must run on the UI thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (profile != null)
					actionBar.setSubTitle(getString(R.string.lists_for_profile_subtitle, profile.profile.name));
				else
					actionBar.setSubTitle(R.string.lists_all_lists_subtitle);

				setListAdapter(listAdapter);
			}
		});
	}

	@Override
	public void onClick(final DialogInterface dialogInterface, final int i, final String input)
	{
		// Only the positive button creates a list, which is saved under the typed name on the
		// calling thread.
		if (i == DialogInterface.BUTTON_POSITIVE)
		{
			final BlacklistDb db = BlacklistDb.getInstance();
			final EntryList entryList = db.entryLists.create();
			entryList.list.name = input;
			entryList.list.save();

			// The reload is skipped when no adapter exists yet, because the initial run() started
			// in onCreate will still pick up the new list.
			if (listAdapter != null)
				ThreadUtils.runInBackground(this);
		}
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id)
	{
		// In picking mode a tap returns the list and finishes. Otherwise it opens that list's
		// entries with the same request code that btn_advanced1 uses.
		if (profile != null)
		{
			if (listAdapter != null)
				returnSelectedList(listAdapter.getItem(position));
		}
		else
		{
			if (listAdapter != null)
				startActivityForResult(EntriesListActivity.createIntent(this, listAdapter.getItem(position).list._id, -1), 65281);
		}
	}

	private void returnSelectedList(final EntryList entryList)
	{
		final Intent intent = new Intent();
		// The caller reads the chosen list from the "list_id" extra.
		intent.putExtra("list_id", entryList.list._id);

		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onItemButtonClick(final View v, final EntryList item)
	{
		switch (v.getId())
		{
			case R.id.btn_advanced1:
				startActivityForResult(EntriesListActivity.createIntent(this, item.list._id, -1), 65281);
				break;

			case R.id.btn_advanced2:
				// An actionChainId below 1 means the list has no chain yet. One is created, stored
				// on the list through the same database object, and then opened.
				int actionChainId = item.list.actionChainId;

				// the list has no action chain yet, create one
				if (actionChainId < 1)
				{
					final Database database = DatabaseProvider.getDatabase();
					final ActionChain chain = BlacklistDb.getInstance().actionChains.create(database);

					item.list.actionChainId = chain.chain._id;
					item.list.save(database);

					actionChainId = chain.chain._id;
				}

				startActivityForResult(ActionsChainActivity.createIntent(-1, item.list._id, actionChainId, null), 65282);

				break;
		}
	}

	@Override
	public Uri getHelpUri()
	{
		final Uri uri = super.getHelpUri();
		// In picking mode, "_select" is appended to the base help URI string, so each mode gets
		// its own help page.
		return (profile != null) ? Uri.parse(uri.toString() + "_select") : uri;
	}
}
