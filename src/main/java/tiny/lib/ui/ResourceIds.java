/*
 * Holds the app's resource ids in nested classes by kind, each constant copying the R field of the
 * same name, so library widget code refers to ResourceIds instead of the app's R. A renamed or
 * removed resource breaks compilation here rather than at run time. The values are whatever the
 * app's build assigns and can change between builds, so they should not be stored.
 */
package tiny.lib.ui;

import fennevio.apps.blacklist.R;

/**
 * Ids of the resources that the tiny.lib.ui widgets use; the resources ship with the app, so these point at its R.
 */
public final class ResourceIds {

	/**
	 * Drawable ids from R.drawable.
	 */
	public static final class DrawableIds {
		public static final int frame_shape = R.drawable.frame_shape;
		public static final int frame_shape_disabled = R.drawable.frame_shape_disabled;
	}

	/**
	 * View ids from R.id, for findViewById lookups in the layouts below.
	 */
	public static final class IdIds {
		public static final int check = R.id.check;
		public static final int check_enable = R.id.check_enable;
		public static final int image = R.id.image;
		public static final int library_btn_reset = R.id.library_btn_reset;
		public static final int library_color_hex = R.id.library_color_hex;
		public static final int library_color_hsv_alpha = R.id.library_color_hsv_alpha;
		public static final int library_color_hsv_hue = R.id.library_color_hsv_hue;
		public static final int library_color_hsv_value = R.id.library_color_hsv_value;
		public static final int library_color_value = R.id.library_color_value;
		public static final int library_edit_value = R.id.library_edit_value;
		public static final int library_image_res = R.id.library_image_res;
		public static final int library_image_res_disable = R.id.library_image_res_disable;
		public static final int library_seek_value = R.id.library_seek_value;
		public static final int library_widget_frame_outer = R.id.library_widget_frame_outer;
		public static final int library_widget_prefix = R.id.library_widget_prefix;
		public static final int library_widget_suffix = R.id.library_widget_suffix;
		public static final int library_widget_value = R.id.library_widget_value;
		public static final int meta_widget_image = R.id.meta_widget_image;
		public static final int pref_custom_view = R.id.pref_custom_view;
		public static final int radio = R.id.radio;
		public static final int seek_pause_length = R.id.seek_pause_length;
		public static final int seek_pulse_length = R.id.seek_pulse_length;
		public static final int seek_repeat_count = R.id.seek_repeat_count;
		public static final int seeks_group = R.id.seeks_group;
		public static final int text_pause_length = R.id.text_pause_length;
		public static final int text_pulse_length = R.id.text_pulse_length;
		public static final int text_repeat_count = R.id.text_repeat_count;
		public static final int tv_summary = R.id.tv_summary;
		public static final int tv_title = R.id.tv_title;
	}

	/**
	 * Layout ids from R.layout, for inflating.
	 */
	public static final class LayoutIds {
		public static final int base_meta_pref = R.layout.base_meta_pref;
		public static final int list_item_2_image = R.layout.list_item_2_image;
		public static final int list_item_2_multi_choice = R.layout.list_item_2_multi_choice;
		public static final int list_item_2_single_choice = R.layout.list_item_2_single_choice;
		public static final int meta_image_widget = R.layout.meta_image_widget;
		public static final int meta_list_preference_widget = R.layout.meta_list_preference_widget;
		public static final int meta_separator_horizontal = R.layout.meta_separator_horizontal;
		public static final int preference_color_picker_dialog = R.layout.preference_color_picker_dialog;
		public static final int preference_color_picker_widget = R.layout.preference_color_picker_widget;
		public static final int preference_image_widget = R.layout.preference_image_widget;
		public static final int preference_slider_dialog = R.layout.preference_slider_dialog;
		public static final int preference_slider_widget = R.layout.preference_slider_widget;
		public static final int vibratetype_settings = R.layout.vibratetype_settings;
	}

	/**
	 * String ids from R.string, resolved through getString or getText.
	 */
	public static final class StringIds {
		public static final int vibrate_type_label_pause_length = R.string.vibrate_type_label_pause_length;
		public static final int vibrate_type_label_pulse_length = R.string.vibrate_type_label_pulse_length;
		public static final int vibrate_type_label_repeat_count = R.string.vibrate_type_label_repeat_count;
	}

	/**
	 * As in R.styleable, SliderPreference lists attribute ids for obtainStyledAttributes, and each
	 * SliderPreference_ constant is the position of one attribute in the returned TypedArray.
	 */
	public static final class StyleableIds {
		/**
		 * The array is the same object as R's, so it must not be modified.
		 */
		public static final int[] SliderPreference = R.styleable.SliderPreference;
		/**
		 * For example, SliderPreference_max_value indexes the max_value attribute within that
		 * array.
		 */
		public static final int SliderPreference_default_value = R.styleable.SliderPreference_default_value;
		public static final int SliderPreference_max_value = R.styleable.SliderPreference_max_value;
		public static final int SliderPreference_min_value = R.styleable.SliderPreference_min_value;
		public static final int SliderPreference_widget_prefix = R.styleable.SliderPreference_widget_prefix;
		public static final int SliderPreference_widget_suffix = R.styleable.SliderPreference_widget_suffix;
	}
}
