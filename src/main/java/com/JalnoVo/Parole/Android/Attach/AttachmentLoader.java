package com.JalnoVo.Parole.Android.Attach;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import app.core.hydrate.Base64Codec;
import app.hydrate.BaseStream;
import app.hydrate.FileSource;
import app.hydrate.LazyStream;
import app.hydrate.ObjectDomain;
import app.hydrate.Streams;
import app.hydrate.Timestamp;
import app.core.hydrate.UpgradeSource;
import app.threads.TaskManager;
import app.core.media.MediaSupport;
import app.ui.poster.ReportTask;
import util.core.StringUtils;

import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleHintergrundService;
import com.JalnoVo.Parole.Android.ParolePluginManager;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.WebServer;
import com.JalnoVo.Parole.Android.File.TrustPluginDialog;
import com.JalnoVo.Parole.Android.Trust.TrustWakeLock;
import com.JalnoVo.Parole.AttachmentInfo;
import com.JalnoVo.Parole.AttachmentLink;
import com.JalnoVo.Parole.AttachmentSession;
import com.JalnoVo.Parole.Attachment;
import com.JalnoVo.Parole.FileInfo;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MediaType;
import com.JalnoVo.Parole.ParoleMessage;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Android.Tools.DialogTask;
import com.JalnoVo.Video.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;

public abstract class AttachmentLoader extends ReportTask
{
    protected boolean anyLoaded;

    public final TaskManager.Span progressReporter = new TaskManager.Span();

    private static final String[] SCHEMES =
       { "http:", "https:", "ftp:", "content:", "file:", "data:" };

    private String hintedMime;
    private BaseAttachment source;
    private Attachment result;
    private boolean smallImageFilter;

    private String userAgent;
    private String referer;
    private String credentials;
    private String baseUrl;
    private String fileName;
    private TrustWakeLock trustChecker;


    public AttachmentLoader(DialogManager host, int title)
    {
        super(host, title);

        trustChecker = new TrustWakeLock(getContext());

        super.enableBackground();
    }


    public static final Uri extractUri(String text)
    {
        if (StringUtils.isEmpty(text)) return(null);

        // A parse failure for one scheme does not stop the search. The next scheme is still tried.
        for (int i = 0; i < SCHEMES.length; i++)
        {
            int pos = text.indexOf(SCHEMES[i]);
            if (pos < 0) continue;

            try
            {
                int end = findUriEnd(text, pos, SCHEMES[i]);

                Uri result = Uri.parse(text.substring(pos, end));
                if (result.isAbsolute())
                    return(Uri.parse(result.getScheme() + ":" +
                        result.getSchemeSpecificPart()));
            }
            catch(Exception e) {}
        }

        return(null);
    }


    public void setReferer(String url)
    {
        this.referer = url;
    }


    /** User and password ("user:password") sent with the download's request, or null. */
    public void setCredentials(String credentials)
    {
        this.credentials = credentials;
    }


    public void setBaseUrl(String url)
    {
        this.baseUrl = StringUtils.isEmpty(url) ? null : url;
    }


    public void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
    }


    protected String getDescription()
    {
        return(fileName);
    }


    /**
     * Cancel is refused only when the plugin state exists, feature N is off, trust is not enabled
     * and a dialog host is found. In that case the trust dialog is shown instead and false is
     * returned.
     */
    protected boolean canCancel()
    {
        ParolePluginManager state = ParoleActivity.appState;

        if (state == null) return(true);
        if (state.isFeatureN()) return(true);
        if (trustChecker.isTrustEnabled()) return(true);

        DialogManager host = DialogManager.fromContext(getContext());
        if (host == null) return(true);

        new DialogTask<TrustPluginDialog>(host)
        {
            public TrustPluginDialog createDialog()
            {
                return(new TrustPluginDialog(host));
            }


            public void onFinished(TrustPluginDialog result) {}
        }.show();

        return(false);
    }


    public Attachment getResult()
    {
        return(result);
    }


    public boolean isSourceCancelled()
    {
        return(source != null && source.requestCancel());
    }


    /**
     * Only file, http, https and data get their own loaders. Every other absolute scheme,
     * including content and ftp, is opened through the content resolver.
     */
    private BaseAttachment createSource(Uri source, String mime)
    {
        if (source == null) return(null);
        if (!source.isAbsolute()) return(null);

        String scheme = source.getScheme();

        if (StringUtils.equal(scheme, "file"))
            return(new FileAttachment(new File(
                Uri.decode(source.getEncodedSchemeSpecificPart())),
                isPreviewOnly(), isTempStorage()));
        if (StringUtils.equal(scheme, "http")) return(new HttpAttachment(source));
        if (StringUtils.equal(scheme, "https")) return(new HttpAttachment(source));
        if (StringUtils.equal(scheme, "data")) return(new DataUriAttachment(source));

        return(new ContentUriAttachment(source, mime));
    }


    /**
     * Only the part after the first ';' is handed to StringUtils.extractValue. The result is null
     * when there is no ';', nothing follows it, or it has no '='. For example, "attachment;
     * filename=a.png" passes "filename=a.png".
     */
    public static final String parseParameterValue(String text)
    {
        if (StringUtils.isEmpty(text)) return(null);

        int pos = text.indexOf(';');
        if (pos < 0) return(null);

        text = text.substring(pos + 1).trim();
        if (StringUtils.isEmpty(text)) return(null);

        pos = text.indexOf('=');
        if (pos < 0) return(null);

        return(StringUtils.extractValue(text));
    }


    protected void onDetailsToggled(boolean visible)
    {
        super.onDetailsToggled(visible);

        // The wake lock taken in loadSource is released on every way the dialog ends: details
        // toggled, auto dismiss, or shown.
        trustChecker.release();

        if (source != null) source.onAttached(false, true, visible);
    }


    protected void onAutoDismiss()
    {
        super.onAutoDismiss();

        trustChecker.release();

        if (source != null) source.onAttached(false, false, false);
    }


    protected void onShown(Context context, boolean cancelled, boolean dismissed)
    {
        trustChecker.release();

        if (!dismissed)
        {
            String message = getDescription();

            int markerId = cancelled
                ? R.string.anhang_msg_downloadError
                : R.string.anhang_msg_downloaded;
            String status = context.getResources().getString(markerId);

            if (!StringUtils.isBlank(message))
                status = status + " " + message;
            Toast.makeText(context, status, Toast.LENGTH_SHORT).show();

            // The screen's views of the node show it again with the new attachment.
            ParoleActivity paroleWindow = ParoleActivity.fromContext(context);
            if (paroleWindow != null)
                Channels.onReset.dispatch(paroleWindow.getWindow().getDecorView(), getActiveSession());
        }

        if (source != null) source.onAttached(true, cancelled, dismissed);
    }


    public void setSmallImageFilter(boolean flag)
    {
        smallImageFilter = flag;
    }


    @Override
    protected boolean isBackgroundAllowed()
    {
        return(true);
    }


    protected boolean tryRecover(TaskManager.Job job)
    {
        ParoleHintergrundService.stopBackgroundIfIdle(getContext());
        return(super.tryRecover(job));
    }


    /**
     * For http and https, the Uri ends at the first whitespace after the scheme. For all other
     * schemes it runs to the end of the text. If start is past the text, the text length is
     * returned.
     */
    private static int findUriEnd(String text, int start, String scheme)
    {
        if (text == null) return(0);

        int end = text.length();
        if (start >= end || scheme == null) return(end);

        if ("http:".equals(scheme) || "https:".equals(scheme))
        {
            for (end = start + scheme.length(); end < text.length(); end++)
            {
                char c = text.charAt(end);
                if (Character.isWhitespace(c)) return(end);
            }

            return(end);
        }

        if ("file:".equals(scheme)) return(end);

        return(end);
    }


    public static final boolean isSupportedUri(Uri uri)
    {
        if (uri == null) return(false);
        if (!uri.isAbsolute()) return(false);

        String scheme = uri.getScheme();
        if (StringUtils.isEmpty(scheme)) return(false);

        scheme = scheme + ":";

        for (int i = 0; i < SCHEMES.length; i++)
            if (scheme.equals(SCHEMES[i])) return(true);

        return(false);
    }


    protected void setResult(Attachment result)
    {
        this.result = result;
    }


    protected boolean loadUri(Uri uri, String mime)
        throws Exception
    {
        hintedMime = mime;
        return(loadSource(createSource(uri, mime)));
    }


    protected boolean loadFile(File f, boolean temporaryOnly,
        boolean archiveToProfile) throws Exception
    {
        if (f == null) return(false);

        return(loadSource(new FileAttachment(f, temporaryOnly, archiveToProfile)));
    }


    /**
     * The title is taken from the first source only. The first source also keeps the wake lock and
     * stays the one notified by the dialog callbacks. Each later source reports success to that
     * first source before it attaches.
     */
    private boolean loadSource(BaseAttachment source) throws Exception
    {
        if (source == null) return(false);

        if (fileName == null)
        {
            fileName = source.getSourceDescription();
            setTitleOverride(fileName);
        }

        if (this.source == null)
        {
            trustChecker.acquire();
            this.source = source;
        }
        else this.source.onAttached(true, false, false);

        boolean result = source.attach();
        // anyLoaded stays true once any source has attached, even if later ones fail.
        anyLoaded |= result;

        return(result);
    }


    protected abstract ObjectDomain getConfig();


    protected int adjustMaxSize(int currentSize)
    {
        return(currentSize);
    }


    protected AttachmentSession getExtraOptions()
    {
        return(null);
    }

    protected abstract Knoten getActiveSession();


    protected boolean isMimeAccepted(String mime)
    {
        return(true);
    }


    protected boolean isPreviewOnly()
    {
        return(false);
    }


    protected String processUrl(String url)
    {
        return(url);
    }


    protected String processName(String name)
    {
        return(name);
    }


    protected boolean isTempStorage()
    {
        return(false);
    }



    private abstract class BaseAttachment
    {
        protected String mimeType;
        protected int size;
        protected String title;
        protected int duration;
        protected byte[] thumbnail;
        protected File cacheFile;

        /**
         * GIF is mapped to PNG as well. Every other type returns null, and the thumbnail helper
         * gets no format.
         */
        private Bitmap.CompressFormat getCompressFormat()
        {
            if (mimeType == null) return(null);

            if (StringUtils.equal(mimeType, "image/png"))
                return(Bitmap.CompressFormat.PNG);
            if (StringUtils.equal(mimeType, "image/gif"))
                return(Bitmap.CompressFormat.PNG);

            return(null);
        }


        public boolean requestCancel()
        {
            return(false);
        }


        /**
         * Every metadata failure is swallowed, and fields read before the failure keep their
         * values. A duration that is not a number leaves duration unchanged.
         */
        protected void readMetadata(MediaMetadataRetriever data)
        {
            try
            {
                String s = data.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                if (s != null) mimeType = s;
                title = data.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

                s = data.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (s != null) try { duration = Integer.parseInt(s); } catch(Throwable t) {}

                thumbnail = data.getEmbeddedPicture();
                // Only video without an embedded picture falls back to a decoded frame.
                if (thumbnail == null && AttachmentFiles.getTypeForMime(mimeType) == MediaType.Video)
                {
                    Bitmap frame = data.getFrameAtTime();
                    if (frame != null)
                        thumbnail = AttachThumbs.makeThumbnailFromBitmap(frame, null);
                }
            }
            catch(Throwable t) {}
        }


        protected void cleanupFile()
        {
            AttachmentFiles.purgeAsync(cacheFile);
        }


        protected abstract boolean attachContent() throws Exception;

        protected abstract FileInfo buildMeta();

        protected abstract String getSourceDescription();


        protected void loadMetadata(File source)
        {
            if (source == null) return;

            try
            {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(source.getAbsolutePath());
                readMetadata(retriever);
            }
            catch(Throwable t) {}
        }


        protected WebServer getWebServer()
        {
            Activity activity = host.activity;
            if (activity instanceof ParoleActivity)
                return(((ParoleActivity)activity).getNotifier());
            else
                return(null);
        }


        protected void prepareMetadata() {}


        /**
         * cleanupFile runs after both success and failure. Exceptions are logged and then rethrown
         * unchanged.
         */
        public boolean attach() throws Exception
        {
            try { return(attachContent()); }
            catch(Exception e) { Log.e("attacher", "attach", e); throw(e); }
            finally { cleanupFile(); }
        }


        protected void loadThumbnail(File source)
        {
            if (thumbnail != null) return;
            if (source == null) return;

            // The hinted type is used for the kind only when nothing has set mimeType yet.
            MediaType kind = AttachmentFiles.getTypeForMime(mimeType);
            if (mimeType == null && hintedMime != null)
                kind = AttachmentFiles.getTypeForMime(hintedMime);

            BitmapFactory.Options options = new BitmapFactory.Options();

            AttachThumbs.ThumbnailResult result = AttachThumbs.createThumbnail(source,
                kind, options);

            if (result != null)
            {
                thumbnail = result.data;
                // The rotation is stored negated in duration. For example, a rotation of 90
                // becomes -90, and adjustMaxSize then sees -90.
                duration = -result.rotation;
            }

            // For images, the type reported by the bitmap decoder replaces any earlier mimeType.
            if (kind == MediaType.Image && options.outMimeType != null)
                mimeType = options.outMimeType;
            if (thumbnail != null && mimeType == null)
                mimeType = hintedMime;
        }


        /**
         * prepareMetadata must run first, because it fills mimeType, thumbnail and duration.
         * adjustMaxSize and processName are then applied to duration and title before they go into
         * the info.
         */
        protected final AttachmentInfo buildAttachment()
        {
            prepareMetadata();

            FileInfo meta = buildMeta();

            duration = adjustMaxSize(duration);
            title = processName(title);

            return(new AttachmentInfo(mimeType, size, thumbnail, title,
                duration, meta));
        }


        protected void loadThumbnailFromImage(LazyStream source)
        {
            if (thumbnail != null) return;
            if (source == null) return;

            thumbnail = AttachThumbs.makeSourceThumbnail(source,
                getCompressFormat(), new AttachThumbs.SizeChecker()
            {
                public boolean check(int outputWidth, int outputHeight,
                    String mime)
                {
                    // Setting mimeType here has a side effect: the type reported while decoding
                    // replaces the earlier mimeType, whether or not the size is accepted.
                    if (!StringUtils.isEmpty(mime)) mimeType = mime;

                    if (!smallImageFilter) return(true);
                    if (outputWidth >= 92 || outputHeight >= 92)
                        return(outputWidth >= 46 && outputHeight >= 46);
                    else
                        return(false);
                }
            });
        }


        protected void onAttached(boolean success, boolean dismissed,
            boolean visible) {}


        protected boolean attachFile(File file)
        {
            if (file == null) return(false);
            if (!file.exists()) return(false);
            if (!file.canRead()) return(false);

            Knoten resultNode = getActiveSession();
            if (resultNode == null) return(false);
            if (!resultNode.isWritable()) return(false);

            if (TaskManager.isThreadCanceled()) return(false);

            progressReporter.setLimit(R.string.anhang_msg_load);

            FileSource source = null;

            // first pass only determines the size
            try
            {
                source = new FileSource(file, false, true);
                size = (int)source.length();
            }
            catch(IOException e)
            {
                Log.e("attach", "open", e);
                TaskManager.postUnhandledError(e);
                return(isUnsupported());
            }
            finally
            {
                if (source != null)
                    try
                    { source.close(); }
                    catch(IOException e1) {}
            }


            AttachmentInfo info = buildAttachment();

            // A cancel between the two passes stops before anything is attached to the node.
            if (TaskManager.isThreadCanceled()) return(isUnsupported());

            source = null;

            try
            {
                progressReporter.setLimit(R.string.anhang_msg_attach);

                source = new FileSource(file, false, true);
                Streams.SourceStream rootStream = new Streams.SourceStream(source);
                Streams.TrackedStream stream =
                    new Streams.TrackedStream(rootStream, progressReporter);


                LazyStream attached = resultNode.attachStream(info, stream);

                System.gc();

                // A null stream from attachStream is not treated as a failure. The method still
                // returns true.
                if (attached != null) attached.commit();
            }
            catch(IOException e)
            {
                Log.e("attacher", "load", e);
                TaskManager.postUnhandledError(e);

                return(isUnsupported());
            }
            finally
            {
                if (source != null)
                    try
                    { source.close(); }
                    catch(IOException e1) {}
            }

            return(true);
        }


        /**
         * The session stream is mounted on the local web server so that MediaMetadataRetriever can
         * read it through a Uri. If mounting fails, the given Uri is used. The mount is always
         * removed in the finally block.
         */
        protected void loadVideoThumbnail(AttachmentSession stream, Uri source)
        {
            if (stream == null || !stream.isReady()) return;
            if (!MediaSupport.isEnabled()) return;

            MediaType kind = AttachmentFiles.getTypeForMime(mimeType);
            if (kind != MediaType.Video && kind != MediaType.Audio) return;

            WebServer webview = getWebServer();
            if (webview == null) return;

            String mountName = null;

            try
            {
                mountName = webview.registerRequest(
                    stream.getStream(), mimeType);

                if (mountName != null)
                    source = webview.getUri(mountName);
                else if (source == null)
                    return;

                MediaMetadataRetriever data = new MediaMetadataRetriever();

                if (!MediaSupport.setDataSourceSafely(data, source,
                    new HashMap<String, String>()))
                    return;

                readMetadata(data);
            }
            catch(Throwable t) {}
            finally
            {
                if (mountName != null) webview.removeEntry(mountName);
            }
        }


        protected void createThumbnail(AttachmentSession stream)
        {
            if (thumbnail != null) return;
            if (stream == null || !stream.isReady()) return;

            MediaType kind = AttachmentFiles.getTypeForMime(mimeType);
            if (mimeType == null && hintedMime != null)
                kind = AttachmentFiles.getTypeForMime(hintedMime);

            // Images get a thumbnail decoded from the stream. For video, no thumbnail is made here
            // and only loadVideoThumbnail's result counts. Other kinds return without setting the
            // no-thumbnail message.
            if (kind == MediaType.Image)
            {
                progressReporter.setLimit(R.string.anhang_msg_create_thumb);

                loadThumbnailFromImage(stream.getStream());
            }
            else
            if (kind == MediaType.Video)
            {
                // do not create thumbnail, already done
            }
            else return;

            if (thumbnail == null)
                progressReporter.setLimit(R.string.anhang_msg_no_thumb);
        }


        private boolean isUnsupported() { return(false); }
    }



    private class FileAttachment extends BaseAttachment
    {
        private boolean succeeded;

        public final File file;
        public final boolean skipCopy;
        public final boolean keepCopy;


        public FileAttachment(File source, boolean forTempStorage,
            boolean asArchive)
        {
            this.file = source;

            this.succeeded = false;

            // A temporary file is always purged after attaching. An archived file is purged only
            // after a successful attach, and then its MediaStore image row is deleted too. A plain
            // file is left alone.
            this.keepCopy = forTempStorage || asArchive;
            this.skipCopy = forTempStorage;
        }


        protected boolean attachContent()
        {
             succeeded = attachFile(file);
             return(succeeded);
        }


        public void cleanupFile()
        {
            if (!keepCopy) return;

            if (file == null) return;
            if (!skipCopy && !succeeded) return;

            boolean withoutError = AttachmentFiles.purgeAsync(file);

            if (!skipCopy && withoutError)
            {
                try
                {
                    getContext().getContentResolver().delete(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media.DATA + "=?", new String[]
                            { file.getAbsolutePath() });
                }
                catch(Exception e1) {}
            }
        }


        protected FileInfo buildMeta()
        {
            // Temporary files carry no file info.
            if (file == null || skipCopy) return(null);

            Timestamp create = Timestamp.fromMillis(file.lastModified());
            Timestamp access = Timestamp.fromMillis(0);

            // 1 = read-only, 2 = hidden, 4 = executable
            int flags = 0;
            if (!file.canWrite()) flags |= 1;
            if (file.isHidden()) flags |= 2;
            if (file.canExecute()) flags |= 4;

            String path = file.getAbsolutePath();

            return(new FileInfo((byte)1, path, access, create, flags));
        }


        protected String getSourceDescription()
        {
            return(file == null ? null : file.getAbsolutePath());
        }


        /**
         * A hinted type of a known kind overrides detection, and the file-based type is only a
         * fallback. Metadata and the thumbnail are read afterwards, and either may replace
         * mimeType again.
         */
        protected void prepareMetadata()
        {
            if (hintedMime != null)
            {
                MediaType kind = AttachmentFiles.getTypeForMime(hintedMime);
                if (kind != null && kind != MediaType.Unknown)
                    mimeType = hintedMime;
            }

            if (mimeType == null)
                mimeType = AttachmentFiles.getMimeForFile(file);

            loadMetadata(file);
            loadThumbnail(file);
        }
    }



    private class ContentUriAttachment extends BaseAttachment
    {
        private AttachmentSession stream;
        private Uri source;
        private String sourceMime;


        public ContentUriAttachment(Uri source, String mime)
        {
            this.source = source;
            this.sourceMime = mime;
        }


        private boolean attachSession()
        {
            if (stream == null) return(false);
            if (!stream.isReady()) return(false);

            boolean success = false;

            try
            {
                Knoten resultNode = getActiveSession();
                if (resultNode == null) return(false);
                if (!resultNode.isWritable()) return(false);

                AttachmentInfo meta = buildAttachment();
                success = stream.attachTo(resultNode, meta);

                return(success);
            }
            finally
            {
                if (!success) stream.release();
            }
        }


        protected boolean attachContent() throws FileNotFoundException
        {
            beforeOpen();

            InputStream source = host.activity.getContentResolver().openInputStream(
                this.source);
            UpgradeSource.Wrapper wrapper = new UpgradeSource.Wrapper(source);
            UpgradeSource.Loader loader = new UpgradeSource.Loader(
                wrapper, progressReporter, 0, 0);

            stream = new AttachmentSession(getConfig(), false);

            AttachmentLink link = new AttachmentLink(
                baseUrl, userAgent, credentials);
            stream.setLink(link);

            boolean success = stream.loadFrom(loader);
            if (!success) stream.abort();

            return(attachSession());
        }


        protected String getSourceDescription()
        {
            return(this.source == null ? null : this.source.toString());
        }


        protected void prepareMetadata()
        {
            // The order of preference is: a type already set, then a hinted type of a known kind,
            // then the type given with the content Uri.
            if (mimeType == null && hintedMime != null)
            {
                MediaType kind = AttachmentFiles.getTypeForMime(hintedMime);
                if (kind != null && kind != MediaType.Unknown)
                    mimeType = hintedMime;
            }
            if (mimeType == null && sourceMime != null)
                mimeType = sourceMime;

            loadVideoThumbnail(stream, null);
            createThumbnail(stream);
        }


        private void beforeOpen() {}


        protected FileInfo buildMeta()
        {
            return(null);
        }
    }



    private class HttpAttachment extends BaseAttachment
    {
        private boolean cancelled;
        private Uri originalUri;
        private AttachmentSession pageSession;
        private String disposition;
        private URL resolvedUrl;


        public HttpAttachment(Uri uri)
        {
            this.originalUri = uri;

            // The cookie sync manager is created here, before getCookies reads CookieManager,
            // because older Android releases require that instance to exist before cookies can be
            // read.
            CookieSyncManager.createInstance(getContext());
        }


        private boolean attachDownload()
        {
            if (pageSession == null) return(false);
            if (!pageSession.isReady()) return(false);

            boolean success = false;

            try
            {
                Knoten result = findSession();
                if (result == null) return(false);

                AttachmentInfo meta = buildAttachment();
                success = pageSession.attachTo(result, meta);

                return(success);
            }
            finally
            {
                // A session that was not attached is released on every exit path, including an
                // early return when no target node is found.
                if (!success) pageSession.release();
            }
        }


        private String getUrlString()
        {
            if (resolvedUrl != null) return(resolvedUrl.toString());

            return(originalUri.toString());
        }


        /**
         * If the active node is missing or not accessible, the node is taken from slot 14 of the
         * config message. There is no target when that message is absent or needs a login.
         */
        private Knoten findSession()
        {
            Knoten resultNode = getActiveSession();

            if (resultNode != null && resultNode.isWritable())
                return(resultNode);

            SyncVault message =
                ParoleMessage.entityFromMessage(getConfig());

            if (message == null || !message.isUnlocked()) return(null);

            return(message.getResolvedSlot(14));
        }


        public boolean requestCancel()
        {
            // A repeated call returns true without finishing the job a second time.
            if (cancelled) return(true);

            cancelled = true;
            TaskManager.Job task = getJob();
            if (task != null) task.finish();

            return(true);
        }


        private Uri getUri()
        {
            if (resolvedUrl == null) return(originalUri);
            return(Uri.parse(resolvedUrl.toString()));
        }


        private Attachment getSessionResult()
        {
            return(pageSession == null ? null : pageSession.getAttachment());
        }


        protected void prepareMetadata()
        {
            if (cancelled) return;

            loadVideoThumbnail(pageSession, getUri());
            createThumbnail(pageSession);
        }


        private String getCookies()
        {
            try
            {
                CookieManager manager = CookieManager.getInstance();
                if (manager == null) return(null);

                String cookies = null;
                if (baseUrl != null)
                    cookies = manager.getCookie(baseUrl);
                // Cookies stored for the base URL take priority. The download URL's own cookies
                // are looked up only when the base URL is unset or has none.
                if (cookies != null || originalUri == null) return(cookies);

                return(manager.getCookie(originalUri.toString()));
            }
            catch(Exception e) { return(null); }
        }


        protected void onAttached(boolean cancelled, boolean dismissed,
            boolean visible)
        {
            super.onAttached(cancelled, dismissed, visible);

            if (pageSession == null) return;

            Attachment result = getSessionResult();

            // A cancel request made through requestCancel is passed on to the session before any
            // result is resolved.
            if (this.cancelled) pageSession.cancel();

            // The parameter named cancelled carries the first argument of the callers, which
            // onShown sets to true. The session result is resolved here only when nothing was
            // produced yet and the details view is visible.
            if (result == null && cancelled && visible)
            {
                Knoten resultNode = getActiveSession();

                // If the download never reached buildAttachment, the session gets its info here,
                // so resolveAttachment has metadata to work with.
                if (pageSession.getInfo() == null)
                {
                    AttachmentInfo meta = buildAttachment();
                    pageSession.setInfo(meta);
                }
                result = pageSession.resolveAttachment(resultNode);

                getJob().finish();
            }

            if (result != null)
            {
                result.setSize(pageSession.getLength());

                // The state bytes are fixed. It is 10 when the details were neither shown nor
                // dismissed, 2 when requestCancel was called on this source, and 4 otherwise.
                if (!visible && !dismissed)
                    result.setState((byte)10);
                else
                if (this.cancelled)
                    result.setState((byte)2);
                else
                    result.setState((byte)4);
            }

            setResult(result);
        }


        protected boolean attachContent() throws Exception
        {
            final String cookieHeader = getCookies();
            String url = originalUri.getScheme() + ":" +
                originalUri.getEncodedSchemeSpecificPart();
            URL origin = new URL(url);

            // The extra options session, if present, is reused as the download target, and its
            // mode is handed to the download task. Otherwise the mode is 0 and a new session is
            // created once the response arrives.
            pageSession = getExtraOptions();

            int mode = pageSession == null ? 0 : pageSession.getMode();

            (new ResumableDownloadTask(origin, mode)
            {
                {
                    userAgent = AttachmentLoader.this.userAgent;
                    referer = (AttachmentLoader.this.referer != null)
                        ? AttachmentLoader.this.referer : baseUrl;
                    credentials = AttachmentLoader.this.credentials;
                    cookie = cookieHeader;
                    listener = progressReporter;
                }


                protected void process(HttpURLConnection connection,
                    InputStream source)
                {
                    mimeType = connection.getContentType();
                    // If the content type is rejected, process returns before pageSession is
                    // created or loaded. attachDownload then finds no ready session and reports
                    // failure.
                    if (!isMimeAccepted(mimeType)) return;

                    disposition = extractFilename(connection);
                    title = disposition;

                    int contentLength = getContentLength(connection);

                    UpgradeSource.Wrapper wrapper = new UpgradeSource.Wrapper(source);
                    UpgradeSource.Loader loader = new UpgradeSource.Loader(
                        wrapper, listener, contentLength, mode);

                    // A missing or non-positive Content-Length leaves size at its previous value; a
                    // resumed download's length counts the bytes it had before (mode).
                    if (contentLength > 0) size = contentLength + mode;

                    if (pageSession == null)
                    {
                        pageSession = new AttachmentSession(getConfig(), isRangeSupported());

                        AttachmentLink link = new AttachmentLink(
                            baseUrl, AttachmentLoader.this.userAgent, credentials);
                        pageSession.setLink(link);
                    }

                    boolean success = pageSession.loadFrom(loader);
                    // A failed load aborts the session. The later isReady check in attachDownload
                    // then makes the attach fail.
                    if (!success) pageSession.abort();
                }



            }).download();

            return(attachDownload());
        }


        private String extractFilename(HttpURLConnection connection)
        {
            if (connection == null) return(null);

            return(parseParameterValue(connection.getHeaderField("Content-Disposition")));
        }


        protected String getSourceDescription()
        {
            return(originalUri == null ? null : originalUri.toString());
        }


        protected FileInfo buildMeta()
        {
            Timestamp create = Timestamp.now();

            String path = getUrlString();
            // The result of processUrl is not used. The stored path stays the resolved or original
            // URL string.
            if (!cancelled)
                processUrl(path);

            return(new FileInfo(path, baseUrl, create));
        }
    }



    private class DataUriAttachment extends BaseAttachment
    {
        private Uri uri;


        public DataUriAttachment(Uri srcUrl)
        {
            this.uri = srcUrl;
        }


        protected boolean attachContent()
        {
            String source = uri.toString();
            int sep = source.indexOf(',');
            if (sep < 0) return(false);

            Knoten resultNode = getActiveSession();
            if (resultNode == null) return(false);
            if (!resultNode.isWritable()) return(false);

            String meta = source.substring(sep + 1);

            String mime = null;
            boolean base64 = false;
            String enc = null;

            // Sep greater than 5 means there is text between "data:" and the comma. Each ';' part
            // is either the base64 flag, a charset, or otherwise taken as the type, and a later
            // part replaces an earlier one. For example, "data:image/png;base64,..." gives
            // image/png with base64 set.
            if (sep > 5)                 // data:
            {
                String[] parts = source.substring(5, sep).split(";");
                for (int i = 0; i < parts.length; i++)
                {
                    if (parts[i] == null) continue;

                    if ("base64".equals(parts[i]))
                        base64 = true;
                    else
                    if (parts[i].startsWith("charset="))
                        enc = parts[i].substring(8);
                    else
                        mime = parts[i];
                }
            }

            if (!isMimeAccepted(mime)) return(false);

            byte[] body = null;

            try
            {
                if (base64)
                    body = Base64Codec.decode(meta);
                else
                {
                    // Percent-encoded text without a charset is decoded and re-encoded as
                    // US-ASCII.
                    if (StringUtils.isEmpty(enc)) enc = "US-ASCII";
                    String text = URLDecoder.decode(meta, enc);
                    body = text.getBytes(enc);
                }
            }
            catch(Exception e) { body = null; }

            // Any decoding error leaves body null, and the attach then fails without throwing.
            if (body == null) return(false);

            mimeType = mime;

            byte[] thumb = null;

            MediaType kind = AttachmentFiles.getTypeForMime(mimeType);
            if (kind == MediaType.Image)
                thumb = AttachThumbs.makeThumbnail(body,
                    AttachThumbs.mimeToFormat(mimeType));

            AttachmentInfo info = new AttachmentInfo(mimeType, body.length,
                thumb);

            return(resultNode.attachBytes(info, body) != null);
        }


        protected String getSourceDescription()
        {
            return("embedded data");
        }


        protected FileInfo buildMeta()
        {
            return(null);
        }
    }
}
