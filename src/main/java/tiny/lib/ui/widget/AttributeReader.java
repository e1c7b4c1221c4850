/*
 * Reads attributes in two ways: through the theme's styled lookup, one attribute at a time, or
 * straight from the raw XML attribute set by name. The by-name readers share indexOf, which
 * returns -1 when the set is missing or the name is absent. In that case they fall back to the
 * default.
 */
package tiny.lib.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

/**
 * Reads single attributes of a view or preference from its XML attribute set. A missing attribute
 * set gives null or the given default.
 */
public class AttributeReader {

    /**
     * One styled attribute at index 0. The caller recycles the array.
     */
    public static TypedArray obtainAttribute(Context context, AttributeSet attrs, int attr) {
        if (attrs == null) return null;
        return context.obtainStyledAttributes(attrs, new int[]{attr});
    }

    public static int getResourceId(AttributeSet attrs, String name, int def) {
        int i = indexOf(attrs, name);
        // getAttributeResourceValue also returns def when the value is not a resource reference.
        return i >= 0 ? attrs.getAttributeResourceValue(i, def) : def;
    }

    public static int getInt(AttributeSet attrs, String name, int def) {
        int i = indexOf(attrs, name);
        return i >= 0 ? attrs.getAttributeIntValue(i, def) : def;
    }

    public static String getString(AttributeSet attrs, String name, String def) {
        int i = indexOf(attrs, name);
        // A found attribute returns its raw text, so def applies only when the name is absent.
        return i >= 0 ? attrs.getAttributeValue(i) : def;
    }

    public static boolean getBoolean(AttributeSet attrs, String name, boolean def) {
        int i = indexOf(attrs, name);
        return i >= 0 ? attrs.getAttributeBooleanValue(i, def) : def;
    }

    /**
     * Raw attributes are matched by local name in any namespace, so "defaultValue" finds
     * android:defaultValue and "alphaSlider" the library's own attribute.
     */
    private static int indexOf(AttributeSet attrs, String name) {
        if (attrs == null) return -1;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String n = attrs.getAttributeName(i);
            // The first match wins, so a name present in two namespaces yields the earlier one.
            if (n.equals(name) || n.endsWith(":" + name)) return i;
        }
        return -1;
    }
}
