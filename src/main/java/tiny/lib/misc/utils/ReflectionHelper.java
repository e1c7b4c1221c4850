/*
 * Loads a class by package and simple name.
 */
package tiny.lib.misc.utils;

public final class ReflectionHelper {
    private ReflectionHelper() {
    }

    public static Class<?> findClass(String pkg, String simpleName) throws ClassNotFoundException {
        // Joined with a dot; a nested class needs "$" in simpleName, as in "Outer$Inner".
        return Class.forName(pkg + "." + simpleName);
    }
}
