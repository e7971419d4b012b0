/*
 * Shows an HTML attachment, or HTML text supplied by a holder, inside a WebView. setAnhang or
 * setHolder builds an AttachState, and applyState reloads only when it differs from the current
 * one; refresh then clears per-page fields, reads the MIME type and URL from the attachment, and
 * picks a loading path. When BaseWebViewClient reports that interception is unavailable, the whole
 * content is read into a string on a background task and shown with loadDataWithBaseURL. Otherwise
 * the node's attachments are indexed by URL so the client can serve them from their streams, while
 * other requests go to the network or are blocked depending on loadLinks. Setup is lazy and needs
 * a DialogManager to host the tasks.
 */
package com.JalnoVo.Parole.Android.Attach;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.ui.poster.ReportTask;
import app.hydrate.SeekableSource;
import app.hydrate.Streams.InputStreamAdapter;
import app.hydrate.Streams.TrackedStream;
import app.threads.TaskManager;
import app.ui.BaseWebViewClient;
import app.base.ui.InterceptedResponse;
import util.core.StringUtils;

import com.JalnoVo.Android.Tools.AppPermissions;
import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.AttachmentInfo;
import com.JalnoVo.Parole.FileInfo;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Video.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class AttachedHtmlView extends WebView
{
    public interface OnPageLoadedListener
    {
        void onPageLoaded();
    }

    /**
     * A single static progress span shared by all instances; loadContent sets its limit and wraps
     * the stream with it.
     */
    private static final TaskManager.Span progressReporter = new TaskManager.Span();

    private class AttachmentWebClient extends BaseWebViewClient
    {
        /**
         * Indexed attachment URLs and the attachment's own URL load inside this view; any other
         * link opens the attachment browser activity instead.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if (anhangByUrl.containsKey(url))
                return false;

            if (StringUtils.equal(url, anhangUrl))
                return false;

            ParoleActivity.startCall(AttachedHtmlView.this.getContext(), ActivityAttachBrowser.class, null, null, Uri.parse(url));
            return true;
        }

        @Override
        public InterceptedResponse interceptRequest(WebView view, String url)
        {
            // Requests for indexed URLs are answered from the attachment stream with its MIME
            // type, which may be null. When blocking, linkBlocked stays set until reload or the
            // next refresh clears it, and isLinkBlocked exposes it.
            Knoten.Attachment source = anhangByUrl.get(url);
            if (source == null)
            {
                if (loadLinks)
                    return null;  // not intercepted

                // "external" link blocked
                linkBlocked = true;
                return new InterceptedResponse(null, null);
            }

            AttachmentInfo anhang = source.getInfo();
            String mimeType = (anhang == null) ? null : anhang.getMimeType();
            InputStreamAdapter data = new InputStreamAdapter(source.openStream());
            return new InterceptedResponse(mimeType, data);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            notifyPageLoaded();
        }
    }

    private DialogManager taskHost;
    private AttachmentWebClient webClient;
    private boolean initialized;

    /**
     * Identifies what is shown: a node plus either holder HTML or an attachment. Each constructor
     * stores at most one of html and anhang, and a state with no node, or with neither content,
     * counts as empty and clears the page.
     */
    private static class AttachState
    {
        public Knoten node;
        public Knoten.Attachment anhang;
        public String html;

        public AttachState()
        {
        }

        public AttachState(AttachedPair pkg)
        {
            node = (pkg == null) ? null : pkg.knoten;
            if (node == null)
                return;

            anhang = (pkg == null) ? null : pkg.anhang;
            html = null;
        }

        public AttachState(AttachmentHolder holder)
        {
            node = (holder == null) ? null : holder.getKnoten();

            AttachedPair pair = (holder == null) ? null : holder.attached;
            html = (holder == null) ? null : holder.html;

            if (html != null || pair == null)
                return;

            anhang = pair.anhang;
        }

        public boolean isEmpty()
        {
            return node == null || (html == null && anhang == null);
        }

        /**
         * Two empty states match; attachments compare by identity, and with no attachment on
         * either side the HTML strings compare by value. Nodes themselves are not compared.
         */
        public boolean isSameAs(AttachState right)
        {
            if (isEmpty())
                return right.isEmpty();

            if (right.isEmpty())
                return false;

            if (anhang != null)
                return anhang == right.anhang;

            if (right.anhang != null)
                return false;

            return StringUtils.equal(html, right.html);
        }
    }

    private AttachState state = new AttachState();
    private boolean linkBlocked;
    /**
     * Maps URLs to attachments of the current node; filled on the background task in
     * loadWithResources, read by the web client, emptied by resetState.
     */
    private HashMap<String, Knoten.Attachment> anhangByUrl = new HashMap<String, Knoten.Attachment>();
    private String anhangUrl;
    private String mimeType;
    private String encoding;
    private String contentType;
    /**
     * When true, requests not served from attachments reach the network; switching it on reloads a
     * non-empty state.
     */
    private boolean loadLinks = true;
    private String html;
    private OnPageLoadedListener pageLoadedListener;

    public AttachedHtmlView(Context context)
    {
        super(context);
    }

    /**
     * Splits contentType at the first semicolon into mimeType and, only when the trimmed remainder
     * starts with the lowercase charset= prefix, the encoding. Example: "text/html;
     * charset=ISO-8859-1" gives mimeType "text/html" and encoding "ISO-8859-1", while
     * "text/html;q=1" sets only mimeType.
     */
    private void parseCharset()
    {
        mimeType = contentType;
        if (mimeType == null)
            return;

        int gap = mimeType.indexOf(';');
        if (gap < 0)
            return;

        mimeType = contentType.substring(0, gap);
        String rest = contentType.substring(gap + 1).trim();

        final String CHARSET_SECTION = "charset=";
        if (! rest.startsWith(CHARSET_SECTION))
            return;

        encoding = rest.substring(CHARSET_SECTION.length());
    }

    /**
     * Copies the MIME type and file URL from the attachment info; exceptions are swallowed and
     * leave the fields as resetState set them.
     */
    private void loadStateFromAnhang()
    {
        if (state.anhang == null)
            return;

        try
        {
            AttachmentInfo anhang = state.anhang.getInfo();
            if (anhang == null)
                return;

            contentType = anhang.getMimeType();

            FileInfo file = anhang.getFileInfo();
            if (file == null)
                return;

            anhangUrl = file.getUrl();
        }
        catch (Exception e)
        {
        }
    }

    private void setupWebView()
    {
        WebSettings cfg = getSettings();
        cfg.setSupportZoom(true);
        cfg.setSupportMultipleWindows(false);

        webClient = new AttachmentWebClient();
        setWebViewClient(webClient);
    }

    /**
     * Loads a blank page, stops loading, clears the view and drops per-page state; returns false
     * so refresh reports that nothing is shown.
     */
    private boolean clearPage()
    {
        loadUrl("about:blank");
        stopLoading();
        clearView();
        resetState();
        return false;
    }

    private boolean hasTaskHost()
    {
        return taskHost != null;
    }

    /**
     * blocking: read stream in when special processing is required
     */
    private void loadContent()
        throws IOException
    {
        // Holder HTML skips the stream entirely.
        if (applyCachedContent())
            return;

        progressReporter.setLimit(R.string.anhang_msg_load);

        // A null stream leaves html null, so nothing is shown; if the task was canceled meanwhile,
        // the stream is closed at once.
        SeekableSource content = state.anhang.openStream();
        if (content == null)
            return;
        if (TaskManager.isThreadCanceled())
        {
            new InputStreamAdapter(content).close();
            return;
        }

        // Bytes pass through the tracked stream, which reports progress to the shared span.
        TrackedStream tracked = new TrackedStream(content, progressReporter);
        InputStreamAdapter source = new InputStreamAdapter(tracked);

        parseCharset();

        InputStreamReader reader;
        // UTF-8 is used when no charset was given and also when the named one is unsupported.
        if (encoding == null)
            encoding = "UTF-8";

        try
        {
            reader = new InputStreamReader(source, encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            encoding = "UTF-8";
            reader = new InputStreamReader(source, encoding);
        }

        StringBuilder text = new StringBuilder();
        try
        {
            // Reads one char at a time until end of stream; the reader is closed even on failure,
            // and closing it also closes the adapter it wraps.
            for (; ; )
            {
                int char0 = reader.read();
                if (char0 < 0)
                    break;

                text.append((char) char0);
            }
        }
        finally
        {
            reader.close();
        }

        html = text.toString();
    }

    /**
     * Holder HTML is treated as text/html in UTF-8 and stored in html; returns false when the
     * state carries no HTML.
     */
    private boolean applyCachedContent()
    {
        String cached = state.html;
        if (cached == null)
            return false;

        html = cached;
        mimeType = "text/html";
        encoding = "UTF-8";
        contentType = mimeType + "; charset=" + encoding;

        return true;
    }

    /**
     * Holder HTML is shown right away on the calling thread; otherwise the read runs in a
     * ReportTask, the result is shown when that task dismisses, and true is returned before
     * anything has loaded.
     */
    private boolean loadContentAsync()
    {
        if (applyCachedContent())
            return showLoadedContent();

        ReportTask task = new ReportTask(taskHost, R.string.task_loadHtml)
        {
            @Override
            protected void onAutoDismiss()
            {
                showLoadedContent();
            }

            @Override
            protected void doWork()
                throws IOException
            {
                loadContent();
            }
        };

        task.start();
        return true;
    }

    private void loadWithResources()
    {
        ReportTask task = new ReportTask(taskHost, R.string.task_loadHtml)
        {
            // Indexes each attachment of the node that has a file URL; a later attachment with the
            // same URL replaces an earlier one.
            private void collectLinks()
            {
                if (state.node == null)
                    return;

                for (Knoten.Attachment source : state.node.getAttachments())
                {
                    AttachmentInfo anhang = source.getInfo();
                    if (anhang == null)
                        continue;

                    FileInfo fObj = anhang.getFileInfo();
                    if (fObj == null)
                        continue;

                    String url = fObj.getUrl();
                    if (url == null)
                        continue;

                    anhangByUrl.put(url, source);
                }
            }

            @Override
            protected void onAutoDismiss()
            {
                // html stays null when the main URL is an indexed attachment or its stream was
                // missing, so the page is loaded by URL and served through interceptRequest.
                if (html == null)
                    loadUrl(anhangUrl);
                else
                    showLoadedContent();
            }

            @Override
            protected void doWork()
                throws IOException
            {
                collectLinks();

                if (anhangByUrl.containsKey(anhangUrl))
                    return;

                loadContent();
            }
        };

        task.start();
    }

    private void notifyPageLoaded()
    {
        if (pageLoadedListener != null)
            pageLoadedListener.onPageLoaded();
    }

    private void resetState()
    {
        linkBlocked = false;

        anhangByUrl.clear();
        anhangUrl = null;

        html = null;
        contentType = null;
        mimeType = null;
        encoding = null;
    }

    /**
     * Needs loaded text; the attachment URL becomes the base URL so relative references resolve
     * against it.
     */
    private boolean showLoadedContent()
    {
        if (html == null)
            return false;

        if (encoding == null)
            encoding = "UTF-8";

        loadDataWithBaseURL(anhangUrl, html, mimeType, encoding, null);
        return true;
    }

    public AttachedHtmlView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AttachedHtmlView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public Knoten.Attachment getAnhang()
    {
        return state.anhang;
    }

    public String getAnhangUrl()
    {
        return anhangUrl;
    }

    public boolean getLoadLinks()
    {
        return loadLinks;
    }

    /**
     * Clears the blocked flag and rebuilds the page from the current state rather than using the
     * WebView's own reload.
     */
    @Override
    public void reload()
    {
        linkBlocked = false;
        refresh();
    }

    public void setLoadLinks(boolean onOff)
    {
        if (loadLinks == onOff)
            return;

        loadLinks = onOff;
        if (loadLinks && !state.isEmpty())
            refresh();
    }

    public void setOnPageLoadedListener(OnPageLoadedListener l)
    {
        pageLoadedListener = l;
    }

    public boolean ensureReady()
    {
        return ensureInitialized();
    }

    /**
     * First call sets the permissions context, looks up the DialogManager and installs the web
     * client. The result is false when the context has no DialogManager, which stops refresh
     * before anything loads.
     */
    private boolean ensureInitialized()
    {
        if (! initialized)
        {
            AppPermissions.setContext(getContext());
            taskHost = DialogManager.fromContext(getContext());
            setupWebView();
            initialized = true;
        }

        return hasTaskHost();
    }

    private boolean applyState(AttachState newState)
    {
        // An equal state keeps the current page and reports success without reloading.
        if (state.isSameAs(newState))
            return true;

        state = newState;
        return refresh();
    }

    /**
     * Per-page fields are cleared before the new attachment is read, and attachment metadata is
     * loaded only when there is no holder HTML.
     */
    private boolean refresh()
    {
        if (! ensureReady())
            return false;

        resetState();

        if (state.isEmpty())
            return clearPage();

        if (state.html == null)
            loadStateFromAnhang();

        if (! BaseWebViewClient.canIntercept())
            loadContentAsync();
        else
            loadWithResources();

        return true;
    }

    public boolean isLinkBlocked()
    {
        return linkBlocked;
    }

    public boolean setAnhang(AttachedPair pair)
    {
        return applyState(new AttachState(pair));
    }

    public boolean setHolder(AttachmentHolder holder)
    {
        return applyState(new AttachState(holder));
    }
}
