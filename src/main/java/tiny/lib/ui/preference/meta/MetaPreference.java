/*
 * Implements a preference row as a vertical LinearLayout: an inflated layout with title, summary
 * and a container for an optional widget. It holds one untyped value. The summary can embed the
 * value through the placeholder "%value%" or be replaced by it. A change runs through
 * `requestValueChange`, where the change listener may veto. Then `setValue` and `refresh`
 * re-resolve the summary, rebind the widget, notify view listeners and rerun every `Binding`, and
 * finally the changed listener fires. Subclasses hook in by overriding `createDefaultValue`,
 * `createWidgetView`, `readAttributes`, `bindWidgetView` and `onViewClicked`. When a wrapper is
 * set, visibility is read from and written to the wrapper.
 */
package tiny.lib.ui.preference.meta;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tiny.lib.misc.app.settings.Settable;
import tiny.lib.misc.layout.LayoutParamsHelper;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.ui.ResourceIds;
import tiny.lib.ui.widget.AttributeReader;

public class MetaPreference extends LinearLayout implements View.OnClickListener, Settable {

    /**
     * Makes a bound view mirror the preference: VISIBLE stays VISIBLE, and INVISIBLE or GONE both
     * become GONE; the enabled state is copied as well.
     */
    public static final MetaPreference.Binder visibilityBinder = new MetaPreference.Binder() {

        @Override
        public void bind(MetaPreference pref, Binding binding) {
            binding.view.setVisibility(pref.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
            binding.view.setEnabled(pref.isEnabled());
        }
    };

    private TextView titleView;
    private TextView summaryView;
    private LinearLayout widgetContainer;
    private View preferenceView;
    private View widgetView;
    private LayoutInflater inflater;
    private ViewGroup wrapper;
    private boolean showValueInSummary;
    private CharSequence originalSummary;
    private Object value;

    private List<Binding> bindings;
    private Set<ViewBindListener> viewListeners;

    protected PreferenceChangeListener changeListener;
    protected PreferenceClickListener clickListener;
    protected PreferenceChangedListener changedListener;


    public MetaPreference(Context context) {
        super(context);
        init(context, null, 0);
    }

    public MetaPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    @TargetApi(11)
    public MetaPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Created before anything that can reach `notifyBindings`, which iterates this list.
        this.bindings = new ArrayList<Binding>();
        this.preferenceView = getPreferenceView();

        setOrientation(VERTICAL);
        // Clicks are taken on the inner row view, which is why `setOnClickListener` on this view
        // can throw without breaking them.
        preferenceView.setOnClickListener(this);

        addView(preferenceView, LayoutParamsHelper.params(LayoutParamsHelper.MATCH, LayoutParamsHelper.MATCH).build());
        titleView = (TextView) findViewById(ResourceIds.IdIds.tv_title);
        summaryView = (TextView) findViewById(ResourceIds.IdIds.tv_summary);
        widgetContainer = (LinearLayout) findViewById(ResourceIds.IdIds.pref_custom_view);
        // Runs while `value` is still null, so a summary containing "%value%" resolves to an empty
        // string here.
        readBaseAttributes(attrs);

        this.value = createDefaultValue();
        // A summary read above is resolved again, now with the default value.
        if (originalSummary != null) setSummary(originalSummary);
        this.widgetView = createWidgetView();
        // Must exist before `readAttributes`, because a subclass may call `setValueDontListen`
        // there, and `refresh` iterates `viewListeners`.
        this.viewListeners = new HashSet<ViewBindListener>();
        // Subclass attributes are read after the widget exists, so a refresh triggered here can
        // bind into it.
        readAttributes(attrs, defStyle);
        if (widgetView != null) {
            widgetContainer.addView(widgetView, LayoutParamsHelper.params(LayoutParamsHelper.WRAP, LayoutParamsHelper.WRAP).gravity(Gravity.CENTER).build());
            widgetContainer.setVisibility(View.VISIBLE);
            bindWidgetView(widgetView);
            notifyViewListeners(widgetView);
        }
        notifyBindings();
    }

    public void setWidgetVisible(boolean f) {
        widgetContainer.setVisibility(f ? View.VISIBLE : View.GONE);
    }

    public void addBinding(View view, Binder binder) {
        bindings.add(new Binding(view, binder));
        // Refreshes at once, so the new binding receives the current visibility and enabled state.
        refresh();
    }

    public CharSequence getSummary() {
        return summaryView.getText();
    }

    public void setShowValueInSummary(boolean show) {
        this.showValueInSummary = show;
        refresh();
    }

    public void setSummary(CharSequence s) {
        originalSummary = s != null ? s : null;
        // Stores the text as the template that `refresh` re-resolves against later values.
        setSummaryInt(s);
    }

    public void setSummaryInt(CharSequence s) {
        originalSummary = s != null ? s : null;
        boolean empty = StringUtils.isEmpty(s);
        if (empty) {
            // An empty summary shows only when the value is displayed and its text is non-empty.
            summaryView.setVisibility(showValueInSummary && !StringUtils.isEmpty(getValueStr()) ? VISIBLE : GONE);
            // With no value display, the empty case returns after hiding the view and leaves the
            // old text in place.
            if (!showValueInSummary) return;
        } else summaryView.setVisibility(VISIBLE);
        summaryView.setText(resolveSummary(s));
    }

    private CharSequence resolveSummary(CharSequence s) {
        if (StringUtils.isEmpty(s)) {
            if (showValueInSummary) s = getValueStr();
            else s = "";
        } else {
            String text = s.toString();
            // Substitutes the value's `String.valueOf` text; "Speed: %value%" with value 5 becomes
            // "Speed: 5".
            if (text.contains("%value%")) s = text.replace("%value%", getValueStr());
            else if (showValueInSummary) {
                CharSequence vs = getValueStr();
                // Without a placeholder, value display replaces the summary text entirely, unless
                // the value's text is empty.
                if (!StringUtils.isEmpty(vs)) s = vs;
            }
        }
        return s;
    }

    private String getValueStr() {
        // A null value renders as an empty string, not as "null".
        return getValue() != null ? String.valueOf((Object) getValue()) : "";
    }


    public void setSummary(int res) {
        // Ids of 0 or below clear the summary instead of being looked up.
        if (res > 0) setSummary(getContext().getString(res));
        else setSummary((CharSequence) null);
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setTitle(int res) {
        if (res > 0) setTitle(getContext().getString(res));
        else setTitle((String) null);
    }

    public void setOnPreferenceChangeListener(PreferenceChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setOnPreferenceChangedListener(PreferenceChangedListener changedListener) {
        this.changedListener = changedListener;
    }

    public void setOnPreferenceClickListener(PreferenceClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The enabled state is pushed to the row, its labels and each widget child, so they all
        // take the disabled look.
        super.setEnabled(enabled);
        preferenceView.setEnabled(enabled);
        summaryView.setEnabled(enabled);
        titleView.setEnabled(enabled);

        for (int i = 0; i < widgetContainer.getChildCount(); i++)
            widgetContainer.getChildAt(i).setEnabled(enabled);

        // Bound views pick up the new enabled state.
        notifyBindings();
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Clicks go through `onClick`, which calls `onViewClicked` and then
        // `PreferenceClickListener`, so an outside listener here is refused.
        throw new RuntimeException("You can't set on click listener on the " + this.getClass().getSimpleName());
    }

    protected CharSequence getOriginalSummary() {
        return originalSummary;
    }

    protected boolean isValueAccepted(Object value) {
        // With no listener every value is accepted; a listener returning false vetoes the change.
        return changeListener == null || changeListener.onPreferenceChange(this, value);
    }

    protected void notifyChanged() {
        if (this.changedListener != null) changedListener.onChanged(this);
    }

    protected LayoutInflater getLayoutInflater() {
        if (inflater != null) return inflater;
        return (this.inflater = LayoutInflater.from(getContext()));
    }

    protected View getPreferenceView() {
        return getLayoutInflater().inflate(ResourceIds.LayoutIds.base_meta_pref, this, false);
    }


    // ---- Value -----------------------------

    @SuppressWarnings("unchecked")
    public <T>T getValue() {
        return (T) value;
    }

    public void setValue(Object value) {
        updateValue(value, true);
    }

    /**
     * With `refresh` false the summary is not re-resolved, but the widget and view listeners are
     * still rebound.
     */
    public void updateValue(Object value, boolean refresh) {
        this.value = value;
        if (refresh) refresh();
        else {
            bindWidgetView(widgetView);
            notifyViewListeners(widgetView);
        }

        // Runs in both branches; with `refresh` true the bindings are notified twice.
        notifyBindings();
    }

    private void notifyViewListeners(View view) {
        for (ViewBindListener l : viewListeners)
            l.onBindView(view);
    }

    // ---- Attributes ----

    protected void readBaseAttributes(AttributeSet attrs) {
        if (attrs == null) return;

        // android:text
        TypedArray a = AttributeReader.obtainAttribute(getContext(), attrs, android.R.attr.text);
        if (a != null) {
            if (a.hasValue(0)) setTitle(a.getString(0));
            a.recycle();
        }
        // android:title
        a = AttributeReader.obtainAttribute(getContext(), attrs, android.R.attr.title);
        if (a != null) {
            // Read after `android:text`, so `android:title` wins when both are set.
            if (a.hasValue(0)) setTitle(a.getString(0));
            a.recycle();
        }
        // android:hint
        a = AttributeReader.obtainAttribute(getContext(), attrs, android.R.attr.hint);
        if (a != null) {
            if (a.hasValue(0)) setSummary(a.getString(0));
            a.recycle();
        }
        // android:summary
        a = AttributeReader.obtainAttribute(getContext(), attrs, android.R.attr.summary);
        if (a != null) {
            // Read after `android:hint`, so `android:summary` wins when both are set.
            if (a.hasValue(0)) setSummary(a.getString(0));
            a.recycle();
        }

        // android:background
        a = AttributeReader.obtainAttribute(getContext(), attrs, android.R.attr.background);
        if (a != null) {
            if (a.hasValue(0)) {
                setBackgroundResource(a.getResourceId(0, android.R.drawable.list_selector_background));
            }
            a.recycle();
        }
    }

    // ---- Additional overrides ----

    @Override
    public int getVisibility() {
        // Once wrapped, the wrapper's visibility is the effective one, because the group shows and
        // hides the wrapper.
        return wrapper != null ? wrapper.getVisibility() : super.getVisibility();
    }

    @Override
    public void setVisibility(int visibility) {
        if (wrapper != null) {
            // Written only on a real change; bindings are notified even when nothing changed.
            if (wrapper.getVisibility() != visibility) wrapper.setVisibility(visibility);
        } else if (super.getVisibility() != visibility) super.setVisibility(visibility);
        notifyBindings();
    }

    // MAY OVERRIDE ----------------

    protected Object createDefaultValue() {
        return null;
    }

    protected View createWidgetView() {
        return null;
    }

    protected void readAttributes(AttributeSet attrs, int defStyle) {
    }


    // ---------------------------------------------------------------

    protected void onBeforeRefresh() {
    }

    protected final void refresh() {
        onBeforeRefresh();
        // Re-resolves the stored template, so "%value%" reflects the current value.
        setSummary(originalSummary);
        bindWidgetView(widgetView);
        notifyViewListeners(widgetView);
        notifyBindings();
    }

    protected void onViewClicked(View view) {
    }

    protected void bindWidgetView(View view) {
    }

    protected void notifyBindings() {
        for (Binding b : bindings)
            b.binder.bind(this, b);
    }



    // ---------------------------------------------------------------

    protected void requestValueChange(Object value) {
        // Applies the value only if no listener vetoes it; `PreferenceChangedListener` then runs
        // after the refresh, not before.
        if (isValueAccepted(value)) {
            setValue(value);
            notifyChanged();
        }
    }

    protected void setValueDontListen(Object value) {
        // Bypasses the change and changed listeners, as used for XML defaults, but still refreshes
        // the display.
        this.value = value;
        refresh();
    }


    // ---------------------------------------------------------------

    @Override
    public void onClick(View v) {
        // Subclass handling (for example opening a dialog) runs before the outside click listener.
        onViewClicked(v);
        if (clickListener != null) clickListener.onPreferenceClick(this);
    }

    public void setWrapper(ViewGroup wrapper) {
        this.wrapper = wrapper;
    }

    public static interface PreferenceChangeListener {

        public boolean onPreferenceChange(MetaPreference pref, Object newValue);
    }

    public static interface PreferenceChangedListener {

        public void onChanged(MetaPreference pref);
    }

    public static interface PreferenceClickListener {

        public void onPreferenceClick(MetaPreference pref);
    }

    public static interface ViewBindListener {

        public void onBindView(View widgetView);
    }

    /**
     * Pairs a view with the `Binder` that updates it on each `notifyBindings`.
     */
    public class Binding {

        public View view;
        public MetaPreference.Binder binder;

        public Binding(View view, MetaPreference.Binder binder) {
            this.view = view;
            this.binder = binder;
        }
    }

    public static interface Binder {

        public void bind(MetaPreference pref, Binding binding);
    }
}
