/*
 * Preference row that shows an image, set by resource id, in its widget area. The widget has a
 * framed background and shows an overlay indicator when the row is disabled. setImageResource
 * stores the id and applies it at once if the row is already bound, and onBindView applies it
 * again on every bind.
 */
package tiny.lib.ui.preference;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import tiny.lib.ui.ResourceIds.DrawableIds;
import tiny.lib.ui.ResourceIds.IdIds;
import tiny.lib.ui.ResourceIds.LayoutIds;

public class ImagePreference extends Preference {

	private ImageView imageView;
	private Drawable imageDrawable;
	private int imageResource;

	public ImagePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public ImagePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		setWidgetLayoutResource(LayoutIds.preference_image_widget);
	}

	/**
	 * imageView is the view from the most recent bind; before any bind, the id is only stored.
	 */
	public void setImageResource(int resId) {
		imageResource = resId;
		if (imageView != null) {
			imageDrawable = null;
			imageView.setImageResource(resId);
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		imageView = (ImageView) view.findViewById(IdIds.library_image_res);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		if (imageView != null) {
			FrameLayout frameLayout = (FrameLayout) view.findViewById(IdIds.library_widget_frame_outer);
			View disabledIndicator = view.findViewById(IdIds.library_image_res_disable);

			// A nonzero resource takes precedence over imageDrawable; 0 means no resource was set.
			if (imageResource != 0) {
				imageView.setImageResource(imageResource);
			} else if (imageDrawable != null) {
				imageView.setImageDrawable(imageDrawable);
			}

			// The frame style and the disabled overlay follow isEnabled on each bind.
			if (isEnabled()) {
				frameLayout.setBackgroundResource(DrawableIds.frame_shape);
				disabledIndicator.setVisibility(View.GONE);
			} else {
				frameLayout.setBackgroundResource(DrawableIds.frame_shape_disabled);
				disabledIndicator.setVisibility(View.VISIBLE);
			}
		}
	}
}
