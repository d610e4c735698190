package app.links;

import android.text.method.MovementMethod;

import plugins.PluginRegistry;

// Markwon插件，持有自定义的MovementMethod
public class LinkMovementPlugin extends plugins.LinkPlugin {
    public final MovementMethod method;

    public LinkMovementPlugin(MovementMethod method) {
        super();
        this.method = method;
    }

    public static LinkMovementPlugin of(MovementMethod method) {
        return new LinkMovementPlugin(method);
    }

    @Override
    public void apply(PluginRegistry.Builder builder) {
        // Fetches the a_2 plugin through the registry builder and sets t(true) on it.
        final io.noties.markwon.core.a_2 linkPlugin = (io.noties.markwon.core.a_2) builder.require(io.noties.markwon.core.a_2.class);

        linkPlugin.t(true);
    }
}
