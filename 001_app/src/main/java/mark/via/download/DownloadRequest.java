/*
 * Carries the parameters of one download request: URL, referer, user agent, cookies, header
 * values, MIME type, length, target path and name, and whether to notify. The nested builder
 * creates the request up front, and each chained call writes straight into it through the setters.
 * build returns that same instance.
 */
package mark.via.download;

@SuppressWarnings("WeakerAccess")
public class DownloadRequest {

    /**
     * build does not copy, so calls on the builder after build still change the returned request,
     * and repeated builds return one shared object.
     */
    static public class DownloadRequestBuilder {

        public final DownloadRequest request;

        public DownloadRequestBuilder() {
            super();
            request = new DownloadRequest();
        }

        /**
         * Each builder method returns the builder, so calls can be chained in any order. A later
         * call for the same field overwrites the earlier value.
         */
        public DownloadRequestBuilder cookies(String cookies) {
            request.setCookies(cookies);
            return this;
        }

        public DownloadRequest build() {
            return this.request;
        }

        public DownloadRequestBuilder contentDisposition(String contentDisposition) {
            request.setContentDisposition(contentDisposition);
            return this;
        }

        public DownloadRequestBuilder contentLength(long contentLength) {
            request.setContentLength(contentLength);
            return this;
        }

        public DownloadRequestBuilder fileName(String fileName) {
            request.setFileName(fileName);
            return this;
        }

        /**
         * This overloads Object.notify only by parameter type; passing a boolean selects this
         * setter.
         */
        public DownloadRequestBuilder notify(boolean notify) {
            request.setNotify(notify);
            return this;
        }

        public DownloadRequestBuilder mimeType(String mimeType) {
            request.setMimeType(mimeType);
            return this;
        }

        public DownloadRequestBuilder path(String path) {
            request.setPath(path);
            return this;
        }

        public DownloadRequestBuilder referer(String referer) {
            request.setReferer(referer);
            return this;
        }

        public DownloadRequestBuilder url(String url) {
            request.setUrl(url);
            return this;
        }

        public DownloadRequestBuilder userAgent(String userAgent) {
            request.setUserAgent(userAgent);
            return this;
        }

    }

    public String userAgent;
    public String contentDisposition;
    public String mimeType;
    /**
     * Defaults to 0 when the builder never sets it.
     */
    public long contentLength;
    public String path;
    public String url;
    public String referer;
    public String fileName;
    public String cookies;
    /**
     * Defaults to true, so a request built without notify(false) asks for a notification.
     */
    public boolean notify = true;


    /**
     * Every field except notify starts as null or 0.
     */
    public DownloadRequest() {
    }

    public String getCookies() {
        return this.cookies;
    }

    public String getContentDisposition() {
        return this.contentDisposition;
    }

    public long getContentLength() {
        return this.contentLength;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public String getPath() {
        return this.path;
    }

    public String getReferer() {
        return this.referer;
    }

    public String getUrl() {
        return this.url;
    }

    public String getUserAgent() {
        return this.userAgent;
    }

    public boolean isNotify() {
        return notify;
    }

    public void setCookies(String cookies) {
        this.cookies = cookies;
    }

    public void setContentDisposition(String contentDisposition) {
        this.contentDisposition = contentDisposition;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public String toString() {
        // Cookies and the notify flag are left out of the string; every other field is printed,
        // with nulls shown as null.
        return "DownloadRequest{" +
                "url='" + url + '\'' +
                ", userAgent='" + userAgent + '\'' +
                ", contentDisposition='" + contentDisposition + '\'' +
                ", mimeType='" + mimeType + '\'' +
                ", contentLength=" + contentLength +
                ", path='" + path + '\'' +
                ", fileName='" + fileName + '\'' +
                ", referer='" + referer + '\'' +
                '}';
    }
}
