/*
 * Turns the InjectLayout and InjectView annotations into resource ids and acts on them: setContent
 * sets an activity's layout, and injectViews fills the fields of any object from a view tree.
 * resolve prefers a non-zero resId and otherwise looks up a name string by its type and entry.
 * Fields are assigned through reflection, so private fields work too.
 */
package tiny.lib.misc.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.lang.reflect.Field;

import tiny.lib.misc.actionbar.ActionBarView;
import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.annotations.InjectView;

/**
 * Reads the annotations of the base classes' screens: resources named "R.type.name" are looked
 * up by name in the app package, int ids are used as they are.
 */
final class Injector {

    static int resolve(Context context, String name, int resId) {
        // A non-zero id wins; an empty name with id 0 returns 0, which callers treat as absent.
        if (resId != 0 || name.length() == 0)
            return resId;
        // Example: "R.layout.main" splits into {R, layout, main} and is looked up as entry main of
        // type layout; a name with fewer than three parts throws ArrayIndexOutOfBoundsException.
        final String[] parts = name.split("\\.");
        return context.getResources().getIdentifier(parts[2], parts[1], context.getPackageName());
    }

    /**
     * The layout that the class or a superclass names, or 0. Of value, layout and id only one is
     * given.
     */
    static int layout(Context context, Class<?> cls) {
        final InjectLayout a = cls.getAnnotation(InjectLayout.class);
        // The three strings are joined, which yields the one name given because the others are
        // empty.
        return a == null ? 0 : resolve(context, a.value() + a.layout() + a.id(), a.resId());
    }

    /**
     * Sets the layout that the activity's class names, if any, and injects its views. Returns the
     * root of that layout, or null when the class names none.
     */
    static View setContent(Activity activity) {
        final int layout = layout(activity, activity.getClass());
        if (layout == 0)
            return null;
        activity.setContentView(layout);
        // setContentView places the layout under android.R.id.content, so that view's first child
        // is the layout's root.
        final View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        injectViews(activity, root);
        return root;
    }

    /**
     * Sets the annotated view fields of the target and its superclasses to the views under root.
     * A view asked for with click, and any button, hands its clicks to a target that listens.
     */
    static void injectViews(Object target, View root) {
        // Walks up the class chain and stops at the first android.* class, so fields of app
        // classes are scanned and framework fields are never touched.
        for (Class<?> c = target.getClass(); !c.getName().startsWith("android."); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                final InjectView a = field.getAnnotation(InjectView.class);
                if (a == null)
                    continue;
                // An id of 0, or one not in the tree, stores null in the field.
                final View view = root.findViewById(resolve(root.getContext(), a.value() + a.id(), a.resId()));
                set(field, target, view);
                // Wiring needs a non-null view that is a Button or is marked with click, and a
                // target that is itself a click listener.
                if (view != null && (a.click() || view instanceof Button) && target instanceof View.OnClickListener)
                    view.setOnClickListener((View.OnClickListener) target);
            }
        }
    }

    static void set(Field field, Object target, Object value) {
        try {
            // Lets private fields be written.
            field.setAccessible(true);
            field.set(target, value);
        } catch (IllegalAccessException e) {
            // Wraps the checked exception, using the field's description as the message.
            throw new IllegalStateException(field.toString(), e);
        }
    }

    /**
     * The first action bar in the view tree, or null.
     */
    static ActionBarView findActionBar(View view) {
        // Depth-first with children in order, so the bar returned is the first one met in that
        // order.
        if (view instanceof ActionBarView)
            return (ActionBarView) view;
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final ActionBarView bar = findActionBar(group.getChildAt(i));
                if (bar != null)
                    return bar;
            }
        }
        return null;
    }
}
