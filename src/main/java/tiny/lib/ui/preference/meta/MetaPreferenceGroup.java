/*
 * Implements a vertical group of preference rows under an optional header styled as a list
 * separator; the header stays hidden until a non-empty title is set. Each MetaPreference added to
 * the group is placed in a `PreferenceWrapper` with a separator below it, and a separator above as
 * well when it is the first row after the header. The wrapper registers itself on the preference,
 * so hiding the preference also hides its separators. The preference-to-wrapper map lets
 * `removeView` find and remove the right wrapper.
 */
package tiny.lib.ui.preference.meta;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import tiny.lib.misc.layout.LayoutParamsHelper;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.ui.ResourceIds;
import tiny.lib.ui.widget.AttributeReader;

public class MetaPreferenceGroup extends LinearLayout {

    private TextView headerView;
    private Map<MetaPreference, PreferenceWrapper> wrappers;

    public MetaPreferenceGroup(Context context) {
        super(context);
        init(null, 0);
    }

    public MetaPreferenceGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    @TargetApi(11)
    public MetaPreferenceGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        this.wrappers = new HashMap<MetaPreference, PreferenceWrapper>();

        setOrientation(VERTICAL);

        headerView = new TextView(getContext(), null, android.R.attr.listSeparatorTextViewStyle);
        // Hidden until `setTitle` receives non-empty text.
        setHeaderVisible(false);
        // The header is added first, so it is child 0 before any children from XML are added.
        addView(headerView, LayoutParamsHelper.params(LayoutParamsHelper.MATCH, LayoutParamsHelper.WRAP).build());
        readAttributes(attrs);
    }

    public void setHeaderVisible(boolean b) {
        headerView.setVisibility(b ? VISIBLE : GONE);
    }

    public void setTitle(String title) {
        headerView.setText(title);
        // Only shows the header; an empty title does not hide a header that is already visible.
        if (!StringUtils.isEmpty(title)) setHeaderVisible(true);
    }

    // ---- Children ----

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof MetaPreference) {
            PreferenceWrapper wrapper = new PreferenceWrapper(getContext(), (MetaPreference) child,
                    createSeparator(), ((getChildCount() - 1) == 0) ? createSeparator() : null);
            wrappers.put((MetaPreference) child, wrapper);
            // The caller's layout params are replaced; the wrapper always spans the width and
            // wraps its height.
            super.addView(wrapper, index, LayoutParamsHelper.params(LayoutParamsHelper.MATCH, LayoutParamsHelper.WRAP).build());
        } else super.addView(child, index, params);
    }

    protected void readAttributes(AttributeSet attrs) {
        if (attrs == null) return;

        TypedArray a = AttributeReader.obtainAttribute(getContext(), attrs, android.R.attr.title);
        if (a != null) {
            if (a.hasValue(0)) setTitle(a.getString(0));
            a.recycle();
        }
    }

    @Override
    public void removeView(View view) {
        if (view instanceof MetaPreference) {
            PreferenceWrapper wrapper = wrappers.get(view);
            // A preference the group never wrapped is ignored.
            if (wrapper == null) return;
            // Detaches the preference from its wrapper before the wrapper leaves the group.
            wrapper.removeView((MetaPreference) view);
            super.removeView(wrapper);
            wrappers.remove((MetaPreference) view);
        } else super.removeView(view);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    private View createSeparator() {
        // Inflated with no parent; the wrapper sets its size, with full width and a height of 1.
        return LayoutInflater.from(getContext()).inflate(ResourceIds.LayoutIds.meta_separator_horizontal, null);
    }

    private static class PreferenceWrapper extends LinearLayout {

        private View preference;
        private View footer;

        public PreferenceWrapper(Context context, MetaPreference wrapped, View footer, View header) {
            super(context);
            preference = wrapped;
            this.footer = footer;
            // Read before `setWrapper`, so this is the preference's own visibility, which the
            // wrapper then takes over.
            setVisibility(wrapped.getVisibility());
            wrapped.setWrapper(this);

            setOrientation(VERTICAL);
            // The top separator is present only when the group passed one, that is for the first
            // row.
            if (header != null) addView(header, LayoutParamsHelper.params(LayoutParamsHelper.MATCH, 1).build());
            addView(preference, LayoutParamsHelper.params(LayoutParamsHelper.MATCH, LayoutParamsHelper.WRAP).build());
            addView(footer, LayoutParamsHelper.params(LayoutParamsHelper.MATCH, 1).build());
        }
    }
}
