/*
 * Reads a system property by calling android.os.SystemProperties.get(key, "") through reflection.
 * Any failure to find or invoke it yields "". getInt parses that string and falls back to def.
 */
package tiny.lib.misc.os;

import java.lang.reflect.Method;

/**
 * Reads Android system properties (android.os.SystemProperties, reached by reflection).
 */
public final class SystemProps {
    private SystemProps() {
    }

    /** The property's value, "" when it is unset or can't be read. */
    public static String get(String key) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            // The "" default makes unset properties come back as "", which callers cannot tell
            // apart from a failed read.
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            return "";
        }
    }

    public static int getInt(String key, int def) {
        try {
            // Example: " 24 " trims to "24" and gives 24; "" or "abc" throws NumberFormatException
            // and gives def.
            return Integer.parseInt(get(key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
