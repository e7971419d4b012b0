package app.ui;

import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.base.ui.InterceptedResponse;

/**
 * A web view client whose subclasses answer a page's requests (interceptRequest) and hear of
 * login requests and committed pages under one name on every platform level.
 */
public class BaseWebViewClient extends WebViewClient {

    /** Whether the platform lets a client answer a page's requests itself (API 11 on). */
    public static boolean canIntercept() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /** The answer to a request of the page; null lets the view load it. */
    public InterceptedResponse interceptRequest(WebView view, String url) {
        return null;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        InterceptedResponse response = interceptRequest(view, url);
        return (response == null) ? null : response.toResponse();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (request == null || request.getUrl() == null) return null;
        return shouldInterceptRequest(view, request.getUrl().toString());
    }

    /** The page asks for an automatic login (realm, account, arguments). */
    protected void onLoginRequest(WebView view, String realm, String account, String args) {
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        onLoginRequest(view, realm, account, args);
    }

    /** The page's content is about to be drawn. */
    protected void onPageCommitted(WebView view, String url) {
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        onPageCommitted(view, url);
    }
}
