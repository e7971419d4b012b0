package app.base.ui;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** The answer that a web view client gives to a page's request itself: a type and the bytes. */
public class InterceptedResponse {
    public final String mimeType;
    public final InputStream data;

    /** A null data answers with no bytes (a blocked request). */
    public InterceptedResponse(String mimeType, InputStream data) {
        this.mimeType = mimeType;
        this.data = data;
    }

    public WebResourceResponse toResponse() {
        InputStream in = (data == null) ? new ByteArrayInputStream(new byte[0]) : data;
        return new WebResourceResponse(mimeType, null, in);
    }
}
