/*
 * Fetches one URL over HttpURLConnection and passes the open connection and a buffered body stream
 * to the subclass's process method. Callers set the public request fields (timeout, user agent,
 * referer, cookie, credentials, listener) before download. download opens the connection with
 * those headers, reports two stages to the listener, records the final URL, then calls process and
 * disconnects in a finally block.
 */
package com.JalnoVo.Parole.Android.Attach;

import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.webkit.CookieManager;

import app.threads.TaskManager;

import util.core.StringUtils;

import com.JalnoVo.Video.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class HttpDownloader {
    public int connectTimeout=10000;
    protected URL url,responseUrl;
    public String userAgent,  cookie, referer,credentials;
    public TaskManager.Span listener;

    public HttpDownloader(URL url) {
        this.url=url;
    }
    /**
     * A null or malformed Uri leaves url null, so a later download fails inside openConnection.
     */
    public HttpDownloader(Uri uri){
        URL url=null;
        try {
            if (uri != null)
                url=new URL(uri.toString());
        } catch (MalformedURLException e) {
            /* diese URL kann man nicht nutzen */
        }
        this.url=url;
    }
    /**
     * Copies the WebView cookie store's cookies for url into cookie; call it before download,
     * because only openConnection reads that field. Returns this for chaining.
     */
    public HttpDownloader withCookies(){
        this.cookie=readCookies();
        return this;
    }
    /** muss (abgeleitet) bereitgestellt sein */
    protected abstract void process(HttpURLConnection connection, InputStream stream) throws Exception;

    /** kann (abgeleitet) überladen sein */
    protected int getContentLength(HttpURLConnection connection) {
        if (connection==null) return 0;
        // A declared Content-Encoding other than identity yields -1, meaning the length is
        // unknown; a null connection yields 0.
        if (!isUnencoded(connection)) return -1;
        return connection.getContentLength();
    }
    protected InputStream openStream(HttpURLConnection connection) throws IOException {
        return new BufferedInputStream(connection.getInputStream());
    }
    protected boolean isUnencoded(HttpURLConnection connection) {
        if (connection == null) return false;
        String encoding = connection.getContentEncoding();
        return (encoding == null) || StringUtils.equal(encoding, "identity");
    }
    /**
     * openConnection only configures the request; getInputStream in openStream sends it and
     * follows redirects, so getURL is read afterwards to get the final address.
     */
    public void download() throws Exception {
        HttpURLConnection connection=openConnection(url);
        try {
            InputStream stream=openStream(connection);
            if (listener!=null)
                listener.setLimit(R.string.sync_receive);
            responseUrl = connection.getURL();
            /* in abgeleiteter Klasse */
            process(connection,stream);
        } finally {
            connection.disconnect();
        }
    }
    private String readCookies() {
        if (url==null) return null;
        String cookie=null;
        try {
            CookieManager cookies = CookieManager.getInstance();
            if (cookies != null) {
                cookie = cookies.getCookie(url.toString());
            }
        } catch (Exception e) {/* egal */}
        return cookie;
    }

    protected HttpURLConnection openConnection(URL url) {
        try {
            // On API level 7 and below this turns keep-alive off process-wide, for every later
            // connection.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1)
                System.setProperty("http.keepAlive", "false");
            if (listener != null)
                listener.setLimit(R.string.sync_contact);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(10000);
            if (userAgent!=null)
                connection.setRequestProperty("User-Agent",userAgent);
            if (referer!=null)
                connection.setRequestProperty("Referer",referer);
            if (cookie!=null)
                connection.setRequestProperty("Cookie",cookie);
            // The credentials string is Base64-encoded as given, with the platform default charset
            // and no line breaks.
            if (credentials!=null)
                connection.setRequestProperty("Authorization","Basic " +
                        Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
            connection.setInstanceFollowRedirects(true);
            return connection;
        } catch (Throwable thrown) {
            // Any Throwable, checked ones included, leaves unchanged even though no throws clause
            // is declared.
            throw rethrow(thrown);
        }
    }

    /** reicht geprüfte Ausnahmen ungeprüft weiter */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type and the cast is erased, so the original exception is
        // thrown as is; the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
