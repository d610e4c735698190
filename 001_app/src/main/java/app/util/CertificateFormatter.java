package app.util;

import android.content.Context;
import android.net.http.SslCertificate;

import java.text.DateFormat;

import app.resources.ResourceIds;

/**
 * Text of an SSL certificate for the error prompt: to whom and by whom it was issued, and when
 * it is valid.
 */
public final class CertificateFormatter {
    private CertificateFormatter() {
    }

    public static CharSequence format(Context context, SslCertificate certificate) {
        DateFormat dates = DateFormat.getDateTimeInstance();
        SslCertificate.DName to = certificate.getIssuedTo();
        SslCertificate.DName by = certificate.getIssuedBy();
        return context.getString(ResourceIds.ssl_certificate_text,
                to == null ? "" : to.getDName(), by == null ? "" : by.getDName(),
                certificate.getValidNotBeforeDate() == null ? "" : dates.format(certificate.getValidNotBeforeDate()),
                certificate.getValidNotAfterDate() == null ? "" : dates.format(certificate.getValidNotAfterDate()));
    }
}
