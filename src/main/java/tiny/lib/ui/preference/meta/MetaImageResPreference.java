/*
 * Preference whose value is the name of a drawable resource, chosen from a dialog list of images.
 * The names come from the entries array, with optional labels from entryValues, and each list row
 * resolves its name to a drawable through ResourceUtils. Tapping a row stores the name as the
 * pending selection and routes it through onDialogClosed, which requests the value change. The
 * widget beside the preference shows the chosen image, and the name is kept across instance state
 * saves.
 */
package tiny.lib.ui.preference.meta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import tiny.lib.misc.app.ItemListAdapter;
import tiny.lib.misc.app.RenderContext;
import tiny.lib.misc.app.ViewHolderBase;
import tiny.lib.misc.app.adapter.ItemRenderers.BaseItemRenderer;
import tiny.lib.misc.app.settable.ImageSettable;
import tiny.lib.misc.utils.ResourceUtils;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.ui.ResourceIds.IdIds;
import tiny.lib.ui.ResourceIds.LayoutIds;
import tiny.lib.ui.widget.AttributeReader;

@SuppressWarnings("deprecation")
public class MetaImageResPreference extends MetaDialogPreference implements
ImageSettable {

	/**
	 * Called for every list row after it is bound, so callers can adjust the row's views.
	 */
	public interface ItemBindListener {
		void onBindItem(RenderContext<ImageItem> context, ImageItem item, int pos, View view,
				ImageResRenderer.ViewHolder vh);
	}

	/**
	 * One dialog row: value is the drawable name and description is its label, which stays null
	 * when no label exists for that position.
	 */
	public class ImageItem {
		String description;
		String value;

		public ImageItem(String value) {
			this.value = value;
		}
	}

	public class ImageResRenderer extends BaseItemRenderer<ImageItem> {

		@Override
		public View createView(RenderContext<ImageItem> context, ImageItem item, ViewGroup parent,
				int flags) {
			ViewHolder vh = new ViewHolder(context.getInflater().inflate(
					LayoutIds.list_item_2_image, parent, false));
			return vh.rootView;
		}

		@Override
		public void bindView(RenderContext<ImageItem> context, ImageItem item, int position, View convertView,
				int state, int flags) {
			ViewHolder vh = (ViewHolder) ViewHolder.fromView(convertView);
			// The row's image is looked up by name each time the row is bound.
			vh.imageView.setImageResource(ResourceUtils.getDrawableResId(MetaImageResPreference.this.getContext(), item.value));
			vh.titleView.setText(item.description);
			// Only the title and image are used; the second text line is hidden.
			vh.subtitleView.setVisibility(View.GONE);
			notifyItemBound(context, item, position, convertView, vh);
		}

		/**
		 * Field initialisers run after super(view) returns, so the three views are looked up once
		 * per inflated row.
		 */
		public class ViewHolder extends ViewHolderBase {
			public TextView titleView = findView(android.R.id.text1);
			private final View subtitleView = findView(android.R.id.text2);
			public ImageView imageView = findView(IdIds.image);

			public ViewHolder(View view) {
				super(view);
			}
		}
	}

	private ImageView imageView;
	private ArrayList<String> entries;
	private ArrayList<String> descriptions;
	/**
	 * Name picked in the open dialog. It is set from the current value when the dialog is built.
	 */
	private String selectedValue;
	/**
	 * Receivers for notifyItemBound, created in readAttributes. A HashSet gives no call order.
	 */
	private Set<ItemBindListener> listeners;
	private View widgetView;

	public MetaImageResPreference(Context context) {
		super(context);
	}

	@Override
	protected View onCreateDialogView(Context context) {
		// No custom view is used; the dialog body is the adapter list set in
		// onPrepareDialogBuilder.
		return null;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Only a positive close whose selection differs from the current value requests a change.
		if (positiveResult && selectedValue != getValue()) {
			requestValueChange(selectedValue);
		}
	}

	@Override
	protected void onBindDialogView(View view) {
	}

	@Override
	protected void readAttributes(AttributeSet attrs, int defStyle) {
		super.readAttributes(attrs, defStyle);
		listeners = new HashSet<ItemBindListener>();

		// The drawable names are read from android:entries.
		TypedArray a = AttributeReader.obtainAttribute(getContext(), attrs, android.R.attr.entries);
		if (a != null) {
			if (a.hasValue(0)) {
				final int id = a.getResourceId(0, 0);
				setEntries(id);
			}
			a.recycle();
		}

		super.readAttributes(attrs, defStyle);

		// The labels are read from android:entryValues, not from android:entries.
		a = AttributeReader.obtainAttribute(getContext(), attrs, android.R.attr.entryValues);
		if (a != null) {
			if (a.hasValue(0)) {
				final int id = a.getResourceId(0, 0);
				setDescriptions(id);
			}
			a.recycle();
		}
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state != null && state.getClass().equals(ImageSavedState.class)) {
			ImageSavedState savedState = (ImageSavedState) state;
			super.onRestoreInstanceState(savedState.getSuperState());

			setImage(savedState.image);
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		final ImageSavedState myState = new ImageSavedState(superState);
		myState.image = getImage();

		return myState;
	}

	// ImageSettable impl
	@Override
	public String getString() {
		return getImage();
	}

	@Override
	public void setString(String value) {
		setImage(value);
	}

	/**
	 * An id of 0 leaves an empty list instead of loading resources.
	 */
	private void setDescriptions(final int id) {
		descriptions = new ArrayList<String>();
		if (id != 0) {
			descriptions = new ArrayList<String>(Arrays.asList(getResources().getStringArray(id)));
		} else {
			descriptions = new ArrayList<String>();
		}
	}

	private void setEntries(final int id) {
		entries = new ArrayList<String>();
		if (id != 0) {
			entries = new ArrayList<String>(Arrays.asList(getResources().getStringArray(id)));
		} else {
			entries = new ArrayList<String>();
		}
	}

	@Override
	protected Object createDefaultValue() {
		return null;
	}

	public int getImageResId() {
		return ResourceUtils.getDrawableResId(getContext(), (String) getValue());
	}

	/**
	 * Returns -1 when the value is not among the entries, including when the value is null.
	 */
	public int getIndex() {
		return entries.indexOf(getValue());
	}

	public void setIndex(int index) {
		// Throws IndexOutOfBoundsException when index is outside the entries.
		setValue(entries.get(index));
	}

	public String getImage() {
		return (String) getValue();
	}

	public void setImage(String key) {
		setValue(key);
	}


	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		selectedValue = (String) getValue();

		ArrayList<ImageItem> items = new ArrayList<ImageItem>();
		// Descriptions may be shorter than the entries or absent. With 3 entries and 2
		// descriptions, the third item keeps a null description.
		int descriptionCount = descriptions != null ? descriptions.size() : 0;
		for (int i = 0, n = entries.size(); i < n; ++i) {
			ImageItem item = new ImageItem(entries.get(i));
			if (descriptionCount > i) {
				item.description = descriptions.get(i);
			}
			items.add(item);
		}

		builder.setAdapter(
				new ItemListAdapter<ImageItem>(getContext(), items, 1, new ImageResRenderer()),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, final int which) {

						// A tap selects and confirms at once, so no OK button is needed.
						selectedValue = entries.get(which);
						onDialogClosed(true);
					}
				});

		// Clearing the buttons and message leaves only the image list in the dialog.
		builder.setNegativeButton(null, null);
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
		builder.setMessage(null);
	}

	@Override
	protected View createWidgetView() {
		// The inflated widget and its image view are kept so bindWidgetView can update the image.
		widgetView = getLayoutInflater().inflate(LayoutIds.meta_image_widget, null, false);
		imageView = (ImageView) widgetView.findViewById(IdIds.meta_widget_image);
		return widgetView;
	}

	@Override
	protected void bindWidgetView(View view) {
		super.bindWidgetView(view);
		String value = (String) getValue();
		// An empty or null value leaves whatever image was shown before.
		if (!StringUtils.isEmpty(value)) {
			imageView.setImageDrawable(getResources().getDrawable(ResourceUtils.getDrawableResId(getContext(), value)));
		}
	}

	private void notifyItemBound(RenderContext<ImageItem> context, ImageItem item, int pos, View view,
			ImageResRenderer.ViewHolder vh) {
		// Called from the renderer's bindView, once for each row bind.
		for (ItemBindListener l : listeners) {
			l.onBindItem(context, item, pos, view, vh);
		}
	}

	private static class ImageSavedState extends BaseSavedState {
		String image;

		public ImageSavedState(Parcel source) {
			super(source);
			// Reads the name after the super state, in the order writeToParcel writes it; a null
			// name survives the round trip.
			image = source.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(image);
		}

		public ImageSavedState(Parcelable superState) {
			super(superState);
		}

		public static final Parcelable.Creator<ImageSavedState> CREATOR =
				new Parcelable.Creator<ImageSavedState>() {

					@Override
					public ImageSavedState createFromParcel(Parcel source) {
						return new ImageSavedState(source);
					}

					@Override
					public ImageSavedState[] newArray(int size) {
						return new ImageSavedState[size];
					}
				};
	}

}
