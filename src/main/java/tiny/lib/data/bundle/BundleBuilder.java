/*
 * Fluent helper that fills one Bundle; build returns that same Bundle rather than a copy, so a put
 * made after build still changes it.
 */
package tiny.lib.data.bundle;

import android.os.Bundle;

public class BundleBuilder {
    private final Bundle bundle = new Bundle();

    public static BundleBuilder create() {
        return new BundleBuilder();
    }

    public BundleBuilder putString(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public BundleBuilder putInt(String key, int value) {
        bundle.putInt(key, value);
        return this;
    }

    public Bundle build() {
        return bundle;
    }
}
