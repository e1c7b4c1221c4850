/*
 * Binds a holder to its root view through the view's tag, so fromView and obtain can recover it
 * from a recycled view. obtain reuses a holder of the right class, or inflates the layout and
 * calls the subclass's (View) constructor by reflection, whose base part sets the tag. The
 * remaining helpers read resources and show or hide views.
 */
package tiny.lib.misc.app;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Constructor;

/**
 * Holds the views of one row or panel; it is kept as its root view's tag.
 */
public class ViewHolderBase {
    public final View rootView;

    public ViewHolderBase(View rootView) {
        this.rootView = rootView;
        // Stored as the tag so that fromView and obtain find this holder; it replaces any earlier
        // tag.
        rootView.setTag(this);
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V findView(int id) {
        // The cast is unchecked: a wrong V fails with ClassCastException where the caller assigns
        // the result.
        return (V) rootView.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <H extends ViewHolderBase> H fromView(View view) {
        // Returns null for a view without a tag.
        return (H) view.getTag();
    }

    /**
     * The holder of convertView when it has one of type, else a new H(View) on the inflated
     * layout.
     */
    public static <H extends ViewHolderBase> H obtain(Class<H> type, View convertView, Context context, ViewGroup parent, int layout) {
        // A tag of another holder class, or no tag, leads to a freshly inflated view rather than
        // reuse of convertView.
        if (convertView != null && type.isInstance(convertView.getTag()))
            return type.cast(convertView.getTag());
        final View view = LayoutInflater.from(context).inflate(layout, parent, false);
        try {
            // getDeclaredConstructor also finds a private or package-private constructor;
            // setAccessible then allows calling it.
            final Constructor<H> constructor = type.getDeclaredConstructor(View.class);
            constructor.setAccessible(true);
            return constructor.newInstance(view);
        } catch (Exception e) {
            // Any reflection failure, including an exception thrown by the constructor, becomes
            // this IllegalArgumentException with the cause kept.
            throw new IllegalArgumentException(type.getName() + " has no (View) constructor", e);
        }
    }

    public Resources getResources() {
        return rootView.getResources();
    }

    public String getString(int resId) {
        return getResources().getString(resId);
    }

    public String getString(int resId, Object... args) {
        return getResources().getString(resId, args);
    }

    /** Fills the view and shows it; with no text it stays hidden. */
    public void setText(TextView view, CharSequence text) {
        view.setText(text);
        // Null or empty text makes the view GONE.
        setVisible(view, !TextUtils.isEmpty(text));
    }

    public void setText(TextView view, int resId) {
        // Unlike the CharSequence form, this leaves visibility unchanged.
        view.setText(resId);
    }

    public void setVisible(View view, boolean visible) {
        // GONE rather than INVISIBLE, so a hidden view leaves no gap in the layout.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
