/*
 * Decides how WebView handles a TLS certificate error: it proceeds silently when the user's ignore
 * setting covers the error's flags, otherwise consults the per-site decision store, cancels a
 * failure on another host whose primary error is not SSL_UNTRUSTED, and as a last step shows a
 * dialog listing the errors. The dialog's buttons can save the choice for the site and settle
 * every handler the store has waiting for it, and when a certificate is present, tapping the error
 * list replaces the message with the certificate details.
 */
package app.webview.client;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import dialog.DialogBuilder;
import app.resources.ResourceIds;
import prefs.AppPrefs;
import app.ssl.SiteDecisionStore;
import theme.ThemeColors;
import app.url.UrlHelper;
import app.util.CertificateFormatter;
import app.webclient.WebClientBase;
import com.valmeno.support.utils.ColorUtils2;

import unnamed.BrowserWebView;

import java.util.List;
import java.util.Locale;

public class SslErrorPrompt extends WebClientBase {
    public final AppPrefs settings;
    public final SiteDecisionStore decisionStore;

    public SslErrorPrompt(AppPrefs settings) {
        this.settings = settings;
        this.decisionStore = SiteDecisionStore.getInstance();
    }

    // maps the errors to the bit flags of the ignore setting
    public final int errorFlags(android.net.http.SslError error) {
        // Example: an expired certificate with a host mismatch gives 0x4 | 0x8 = 0xC.
        int flags = 0;
        if (error.hasError(android.net.http.SslError.SSL_UNTRUSTED)) flags |= 0x1;
        if (error.hasError(android.net.http.SslError.SSL_DATE_INVALID)) flags |= 0x2;
        if (error.hasError(android.net.http.SslError.SSL_EXPIRED)) flags |= 0x4;
        if (error.hasError(android.net.http.SslError.SSL_IDMISMATCH)) flags |= 0x8;
        if (error.hasError(android.net.http.SslError.SSL_NOTYETVALID)) flags |= 0x10;
        if (error.hasError(android.net.http.SslError.SSL_INVALID)) flags |= 0x20;
        return flags;
    }

    public final java.util.List<String> describeErrors(android.content.Context context, android.net.http.SslError error) {
        java.util.List<String> errors = new java.util.ArrayList<>();
        if (error.hasError(android.net.http.SslError.SSL_UNTRUSTED)) errors.add(context.getString(ResourceIds.ssl_error_untrusted));
        if (error.hasError(android.net.http.SslError.SSL_DATE_INVALID)) errors.add(context.getString(ResourceIds.ssl_error_date_invalid));
        if (error.hasError(android.net.http.SslError.SSL_EXPIRED)) errors.add(context.getString(ResourceIds.ssl_error_expired));
        if (error.hasError(android.net.http.SslError.SSL_IDMISMATCH)) errors.add(context.getString(ResourceIds.ssl_error_id_mismatch));
        if (error.hasError(android.net.http.SslError.SSL_NOTYETVALID)) errors.add(context.getString(ResourceIds.ssl_error_not_yet_valid));
        if (error.hasError(android.net.http.SslError.SSL_INVALID)) errors.add(context.getString(ResourceIds.ssl_error_invalid));
        return errors;
    }

    @Override
    public boolean onReceivedSslError(BrowserWebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error) {
        int flags = settings.getSslIgnoreFlags();
        if (flags != 0) {
            int sslFlags = errorFlags(error);
            // Proceeds only when the error's flags are a subset of the ignored ones: ignoring 0x5
            // lets 0x4 through but not 0xC. An error with none of the six kinds gives 0, which
            // passes whenever any ignore flag is set.
            if ((sslFlags & flags) == sslFlags) {
                handler.proceed();
                return true;
            }
        }

        final android.content.Context context = view.getContext();

        String certOwner = error.getUrl();
        String pageOwner = view.getUrl();
        String owner = UrlHelper.INSTANCE.getHostname(certOwner);
        String domain = UrlHelper.INSTANCE.getHostname(pageOwner);
        // The host of the failing resource is preferred; the page's host is used when that is
        // empty.
        String site = TextUtils.isEmpty(owner) ? domain : owner;

        // 1 proceeds and 2 cancels, the same values the dialog buttons save; any other value falls
        // through.
        int storedDecision = decisionStore.getDecision(site);
        if (storedDecision == 1) {
            handler.proceed();
            return true;
        }
        if (storedDecision == 2) {
            handler.cancel();
            return true;
        }

        // the failing host differs from the page host
        if (!owner.isEmpty() && !domain.isEmpty() && !owner.equals(domain)) {
            // Of errors on another host, only an untrusted certificate can go on to the dialog.
            if (error.getPrimaryError() != android.net.http.SslError.SSL_UNTRUSTED) {
                handler.cancel();
                return true;
            }
        }

        // When the store reports true, it has handled this handler and no dialog is shown.
        if (decisionStore.applyStoredDecision(site, error, handler)) {
            return true;
        }

        List<String> errors = describeErrors(context, error);
        StringBuilder msgBuilder = new StringBuilder();
        for (String err : errors) {
            // Each error becomes a "- text" line, and the joined text is searched for later to
            // place the span.
            msgBuilder.append("- ").append(err).append('\n');
        }

        String errMsg = msgBuilder.toString();
        // An empty site is shown as the lowercased empty_host text.
        String siteOwner = TextUtils.isEmpty(site) ? context.getString(ResourceIds.empty_host).toLowerCase(Locale.ROOT) : site;
        String message = context.getString(ResourceIds.ssl_error_message, siteOwner, errMsg);

        // Back and outside touches are turned off, so the dialog ends through a button, and both
        // buttons settle the handlers.
        DialogBuilder builder = DialogBuilder.create(context)
                .setTitle(ResourceIds.ssl_error_title)
                .setCheckBox(ResourceIds.ssl_remember_choice, false)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setPositiveButton(android.R.string.ok, (dialog, checked) -> {
                    if (checked.checked) {
                        decisionStore.saveDecision(site, 1);
                    }

                    // If the store holds handlers for this site, all of them get the answer;
                    // otherwise only this call's handler does.
                    List<android.webkit.SslErrorHandler> pending = decisionStore.takePendingHandlers(site, error);
                    if (pending != null) {
                        // proceed every handler waiting for this site
                        for (android.webkit.SslErrorHandler h : pending)
                            h.proceed();
                    } else handler.proceed();
                }).setNegativeButton(android.R.string.cancel, (dialog, checked) -> {
                    if (checked.checked) {
                        decisionStore.saveDecision(site, 2);
                    }

                    List<android.webkit.SslErrorHandler> pending = decisionStore.takePendingHandlers(site, error);
                    if (pending != null) {
                        for (android.webkit.SslErrorHandler h : pending)
                            h.cancel();
                    } else handler.cancel();
                });

        if (error.getCertificate() != null) {
            CharSequence certText = CertificateFormatter.format(context, error.getCertificate());

            // clicking the error list shows the certificate details
            SpannableString spannable = new SpannableString(message);
            ClickableSpan clickable = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // fix height because of scroll view
                    if (widget.getParent() instanceof ScrollView) {
                        View parent = (View) widget.getParent();
                        ViewGroup.LayoutParams params = parent.getLayoutParams();
                        // Inside a ScrollView the parent's height is fixed to the larger of the
                        // text's current height and two fifths of the screen, for example 800 px
                        // on a 2000 px screen, so the longer certificate text scrolls inside a box
                        // of bounded height.
                        int maxHeight = ColorUtils2.getScreenHeight(context) * 2 / 5;
                        int minHeight = widget.getMeasuredHeight();
                        params.height = Math.max(minHeight, maxHeight);
                        parent.setLayoutParams(params);
                    }

                    if (widget instanceof TextView) {
                        TextView textView = (TextView) widget;
                        textView.setText(certText);
                    }
                }
            };

            // The span covers exactly the error list within the formatted message, found by
            // searching for its text.
            int errStart = message.indexOf(errMsg);
            int errEnd = errStart + errMsg.length();

            spannable.setSpan(clickable, errStart, errEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(ThemeColors.getAccentColor(context)),
                    errStart, errEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setMessage(spannable);
        } else builder.setMessage(message);
        builder.show();
        return true;
    }
}
