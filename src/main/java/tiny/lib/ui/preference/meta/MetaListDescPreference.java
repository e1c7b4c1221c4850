/*
 * Single-choice list preference that shows each entry with an optional description line and a
 * radio button in a dialog. Entries come from the parent list preference and descriptions from the
 * entryValues array. They are paired by position into items for an adapter that is rebuilt each
 * time the dialog opens. A tap requests a value change when the index differs, then either closes
 * the dialog or lets a registered listener decide.
 */
package tiny.lib.ui.preference.meta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import tiny.lib.misc.app.ItemListAdapter;
import tiny.lib.misc.app.ItemRenderer;
import tiny.lib.misc.app.RenderContext;
import tiny.lib.misc.app.ViewHolderBase;
import tiny.lib.misc.app.adapter.ItemRenderers.BaseItemRenderer;
import tiny.lib.misc.app.settable.ListSettable;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.ui.ResourceIds.IdIds;
import tiny.lib.ui.ResourceIds.LayoutIds;
import tiny.lib.ui.widget.AttributeReader;

public class MetaListDescPreference extends MetaListPreference implements ListSettable {

	private EntryItemRenderer renderer;
	protected String[] descriptions;
	private boolean showRadioButtons;
	/**
	 * Optional hook for row taps; its boolean result decides whether the dialog closes.
	 */
	private OnItemClickListener itemClickListener;
	private ItemListAdapter<DescriptionItem> adapter;

	protected static class DescriptionItem {
		String description, value;

		public DescriptionItem(String value, String description) {
			this.value = value;
			this.description = description;
		}
	}

	/**
	 * Return true to close the dialog after the tap, or false to keep it open.
	 */
	public interface OnItemClickListener {
		boolean onItemClick(MetaPreference preference, int which);
	}

	public MetaListDescPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MetaListDescPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MetaListDescPreference(Context context) {
		super(context);
	}

	public void setOnListItemClickListener(OnItemClickListener onItemClickListener) {
		itemClickListener = onItemClickListener;
	}

	@Override
	protected void readAttributes(AttributeSet attrs, int defStyle) {
		super.readAttributes(attrs, defStyle);
		TypedArray a = AttributeReader.obtainAttribute(getContext(), attrs, android.R.attr.entryValues);
		if (a != null) {
			if (a.hasValue(0)) {
				final int id = a.getResourceId(0, 0);
				setEntriesDescription(id);
			}
			a.recycle();
		}

		// Radio buttons are shown once attributes have been read.
		showRadioButtons = true;
	}

	public void setEntriesDescription(final int id) {
		if (id != 0) {
			setEntriesDescription(getResources().getStringArray(id));
		} else {
			// An id of 0 sets descriptions to the shared empty array instead of loading resources.
			setEntriesDescription(emptyEntries);
		}
	}

	public void setEntriesDescription(final String[] entries) {
		// A null array is replaced by the empty array, so later length checks never see null.
		if (entries != null) {
			descriptions = entries;
		} else {
			descriptions = emptyEntries;
		}
	}

	protected ItemListAdapter<DescriptionItem> createAdapter(ItemRenderer<DescriptionItem> renderer) {
		ArrayList<DescriptionItem> items = new ArrayList<DescriptionItem>();
		for (int i = 0; i < entries.length; ++i) {
			// Missing descriptions become "". With 3 entries and 2 descriptions, the third row
			// gets "" and its summary line is hidden.
			items.add(new DescriptionItem(entries[i], descriptions != null && descriptions.length > i ? descriptions[i] : ""));
		}

		return new ItemListAdapter<DescriptionItem>(getContext(), items, 1, renderer);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Starts the pending choice at the current index and marks the entries as in sync before
		// the list is built.
		pendingIndex = getIndex();
		entriesDirty = false;

		// The renderer is created once and reused. The adapter is rebuilt each time, so changes to
		// entries and descriptions show on every open.
		if (renderer == null) {
			renderer = new EntryItemRenderer();
		}

		adapter = createAdapter(renderer);

		builder.setSingleChoiceItems(
				adapter,
				getIndex(),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						pendingIndex = which;
						// Tapping the row that is already selected requests no change, but still
						// reaches the listener or dismisses the dialog.
						if (pendingIndex != getIndex()) {
							requestValueChange(pendingIndex);
						}

						if (itemClickListener != null) {
							boolean close = itemClickListener.onItemClick(MetaListDescPreference.this, which);
							if (close) {
								dialog.dismiss();
							}
						} else {
							// Without a listener, any tap closes the dialog.
							dialog.dismiss();
						}
					}
				});
		// Leaves only the list in the dialog, with no buttons or message.
		builder.setNegativeButton(null, null);
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
		builder.setMessage(null);
	}

	@Override
	protected void onPrepareDialog(AlertDialog dialog) {
		super.onPrepareDialog(dialog);
		// The list keeps no checked state of its own; the radio buttons are set from getIndex in
		// bindView instead.
		dialog.getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
	}

	// ListSettable impl
	@Override
	public int getInt() {
		return getIndex();
	}

	@Override
	public void setInt(int value) {
		setIndex(value);
	}

	private class EntryItemRenderer extends BaseItemRenderer<DescriptionItem> {

		@Override
		public View createView(RenderContext<DescriptionItem> context, DescriptionItem item, ViewGroup parent, int flags) {
			ViewHolder vh = new ViewHolder(context.getInflater().inflate(
					LayoutIds.list_item_2_single_choice, parent, false));
			return vh.rootView;
		}

		@Override
		public void bindView(RenderContext<DescriptionItem> context, DescriptionItem item, int position,
				View convertView, int state, int flags) {
			ViewHolder vh = (ViewHolder) ViewHolder.fromView(convertView);
			vh.titleView.setText(item.value);
			// An empty description hides the second line.
			vh.summaryView.setVisibility(StringUtils.isNotEmpty(item.description) ? View.VISIBLE : View.GONE);
			vh.summaryView.setText(item.description);
			vh.radioButton.setVisibility(showRadioButtons ? View.VISIBLE : View.GONE);
			// A row is checked only when its position equals the current index, so an index that
			// matches no row leaves every button unchecked.
			vh.radioButton.setChecked(MetaListDescPreference.this.getIndex() == position);
		}

		private class ViewHolder extends ViewHolderBase {
			TextView titleView = findView(android.R.id.text1);
			TextView summaryView = findView(android.R.id.text2);
			RadioButton radioButton = findView(IdIds.radio);

			public ViewHolder(View view) {
				super(view);
			}
		}

	}

}
