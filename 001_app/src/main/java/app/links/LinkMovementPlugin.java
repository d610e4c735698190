/*
 * Markwon plugin that applies a caller-chosen MovementMethod to each TextView just before Markwon
 * sets rendered markdown on it. Because configure marks the movement method as explicit,
 * CorePlugin does not apply its default link movement method, and only the one stored here is
 * used.
 */
package app.links;

import android.text.Spanned;
import android.text.method.MovementMethod;
import android.widget.TextView;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonPlugin;
import io.noties.markwon.core.CorePlugin;

// Markwon插件，持有自定义的MovementMethod
public class LinkMovementPlugin extends AbstractMarkwonPlugin {
    public final MovementMethod method;

    public LinkMovementPlugin(MovementMethod method) {
        super();
        this.method = method;
    }

    public static LinkMovementPlugin of(MovementMethod method) {
        return new LinkMovementPlugin(method);
    }

    @Override
    public void configure(MarkwonPlugin.Registry builder) {
        // Fetches the core plugin through the registry builder and marks the movement method as set explicitly.
        final CorePlugin linkPlugin = builder.require(CorePlugin.class);

        linkPlugin.hasExplicitMovementMethod(true);
    }

    @Override
    public void beforeSetText(TextView textView, Spanned markdown) {
        // Runs on every setText through Markwon, so the method is applied again each time new
        // markdown is shown.
        textView.setMovementMethod(method);
    }
}
