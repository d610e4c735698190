/*
 * Fills one Bundle through chained puts. build returns that same instance every time, so puts made
 * after build still change it.
 */
package helper;

import android.os.Bundle;

/** Builds fragment arguments in one chain. */
public class BundleBuilder {

    private final Bundle bundle = new Bundle();

    public static BundleBuilder create() {
        return new BundleBuilder();
    }

    public BundleBuilder putString(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public BundleBuilder put(String key, String value) {
        return putString(key, value);
    }

    public Bundle build() {
        return bundle;
    }
}
