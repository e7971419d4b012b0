/*
 * Downloads a document file from the server and syncs it against the source registered under
 * baseUrl. execute picks one of three paths from what the constructor set. An account entry reads
 * file info from baseUrl+"r"+encoded id, then downloads and activates. A local path alone
 * downloads baseUrl+"d"+token into that path. Otherwise a license check through SyncClient
 * supplies the file name before the same download and activation. All requests use the nested
 * HttpRequest helper and one static progress span, and cancellation is checked between steps.
 */
package com.JalnoVo.Parole.Android.Sync;

import android.os.Build;

import app.hydrate.ObjectDomain;
import app.hydrate.StoreBase;
import app.index.SourceRegistry;
import app.threads.TaskManager;
import app.threads.TaskManager.Span;
import app.threads.TaskManager.TaskException;

import com.JalnoVo.Parole.DocumentSync;
import com.JalnoVo.Parole.ParoleMessage;
import com.JalnoVo.Parole.server.ServerMessages.LicenseResponse;
import com.JalnoVo.Video.R;

import util.core.FileNames;
import util.core.StreamUtils;
import util.core.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class SyncJob {
  /**
   * Static, so every job reports progress into the same span.
   */
  private static final Span progress = new Span();
    private String baseUrl;
    public SyncJob(String baseUrl, String token, String deviceId, String localName)
    {
      this.baseUrl = baseUrl;
      this.token = token;
      this.deviceId = deviceId;
      this.localPath = localName;
    }
    public SyncJob(SourceRegistry.IndexEntry account, String localName, String baseUrl)
    {
      this.account = account;
      this.localPath = localName;
      this.baseUrl = baseUrl;
    }

  private String token;
  private String remoteName;
  private long remoteLength;
  private UUID remoteId;
  private String deviceId;
  /**
   * Returns null here; a subclass can override it to choose the local file path from the display
   * name.
   */
  protected String mapName(String name) {return null;}
  private String displayName = null;
  public String getFinanceCode() { return financeCode;}
  private String financeCode;


  //--- abstract class to execute network requests ---
  private  abstract class HttpRequest{
    private URL url;
    public HttpRequest(URL url)
    {
      this.url = url;
    }
    protected abstract void handleResponse(HttpURLConnection conn, InputStream input) throws TaskException, IOException;
    public void execute() throws TaskException, IOException {
      // Keep-alive is turned off on Android API 7 and below.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
        System.setProperty("http.keepAlive", "false");
      }
      progress.setLimit(R.string.sync_contact);
        // Each request opens its own connection with a 60-second connect timeout.
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
      conn.setConnectTimeout(60000);
        try {
          BufferedInputStream input = new BufferedInputStream(conn.getInputStream());
          progress.setLimit(R.string.sync_receive);
          handleResponse(conn, input);

        }
        finally{
          // The connection is disconnected even when handleResponse throws.
          conn.disconnect();
        }
    }
  }


  /**
   * Expects a text/plain body whose first line is "name;length;uuid;title". For example,
   * "f1;2048;<uuid>;Report" sets remoteName f1, remoteLength 2048 and displayName Report. A
   * missing field, a bad number or a bad UUID throws err_server.
   */
  private void fetchAndActivate(URL url) throws TaskException, IOException {
    progress.setLimit(R.string.task_repl_generate);
    new HttpRequest(url) {

      @Override
      protected void handleResponse(HttpURLConnection conn, InputStream input) throws TaskException, IOException {

        String contentType = conn.getContentType();
        if (!contentType.startsWith("text/plain"))
          throw new TaskException (R.string.err_server);

        LineNumberReader reader = new LineNumberReader(new InputStreamReader(input));

        String line = reader.readLine();
        try{
          String[] parts = line.split(";");
          remoteName = parts[0];
          remoteLength = Long.parseLong(parts[1]);
          remoteId = UUID.fromString(parts[2]);
          displayName = parts[3];
        }
        catch (Exception e)
        {
          throw new TaskException (R.string.err_server, e);
        }
      }}.execute();

    // With no local path, the display name (or the remote name if that is empty) is passed to
    // mapName.
    if (this.localPath == null) {
      if (StringUtils.isEmpty(displayName))
        displayName = remoteName;
      localPath = mapName(displayName);
    }
    if (TaskManager.isThreadCanceled()) return;

    downloadFile();
    if (TaskManager.isThreadCanceled()) return;

    progress.setLimit(R.string.task_repl_activate);
    // Activation looks up the source by baseUrl itself, not by the "tube/" address SyncClient
    // uses.
    SourceRegistry.Source source = SourceRegistry.find(this.baseUrl);
    if (source == null)
      throw new TaskException(R.string.repl_msg_noConnection);

    ParoleMessage domain = null;
    try {
      StoreBase storage = StoreBase.open(this.localPath);
      domain = new ParoleMessage(storage);
      DocumentSync.syncTarget(domain, source);
    }
    finally{
      // The domain is unloaded even if the sync throws; a failure in StoreBase.open leaves domain
      // null and skips this.
      if (domain != null)
        domain.unloadAll();
    }
  }

  /**
   * Fetches baseUrl+"d"+remoteName and requires the content type to equal exactly
   * application/octet-stream. It copies in 1024-byte blocks into localPath, reports progress
   * against the content length, and counts the bytes in TrafficCounter.transfer.
   */
  private void downloadFile() throws TaskException, IOException {
    StreamUtils.span.setLimit(R.string.task_repl_download);
    URL url = new URL(baseUrl + "d" + remoteName);
    new HttpRequest(url) {

      @Override
      protected void handleResponse(HttpURLConnection conn, InputStream input) throws TaskException, IOException {
        String contentType = conn.getContentType();
        if (!StringUtils.equal(contentType, "application/octet-stream"))
          throw new TaskException (R.string.err_server);

        StreamUtils.span.startRun(conn.getContentLength(), (byte) 1);
        OutputStream output = new FileOutputStream(localPath);
        boolean copied = false;
        try {
          StreamUtils.copy(input, output, 1024, conn.getContentLength(), StreamUtils.span, TrafficCounter.transfer);
          copied = true;
        }
        finally {
          // On a copy failure the stream is still closed, and the partial file is deleted.
          output.close();
          if (!copied)
            (new File(localPath)).delete();
        }
      }}.execute();
    // Cancellation deletes the file even if the copy finished.
    if (TaskManager.isThreadCanceled()) {
      (new File(localPath)).delete();
    }
  }

  private SourceRegistry.IndexEntry account;
  private String localPath;
  private void syncWithToken() throws TaskException, IOException {
    if (StringUtils.isEmpty(this.token)) return;
    // The token itself serves as the remote file name.
    this.remoteName = this.token;
    downloadFile();
  }

  private void fetchRemoteInfo() throws TaskException, IOException {
    fetchAndActivate(new URL(baseUrl + "r" + FileNames.encode(this.account.id)));
  }
  public void execute() throws Exception {

    if (this.account != null) {
      fetchRemoteInfo();
    }
    else if (this.localPath != null) {
      syncWithToken();
    }
    else{
      generate();
    }
  }
  /**
   * Status 1 and unknown statuses go on to the download. Status 2 stores the finance code and
   * reports a financing error, 3 and 4 report a token error, and 5 reports a server error. A null
   * reply means the server could not be reached. Each error path returns false.
   */
  private boolean generate()  throws Exception {
    progress.setLimit(R.string.task_repl_generate);

    SyncClient client = new SyncClient(baseUrl);
    LicenseResponse ident = client.checkLicense(this.token, this.deviceId);
    if (ident == null)
      return showError(R.string.err_connectServer);

    switch (ident.status){
      case 1: {
        break;
      }
      case 2:{
        this.financeCode = ident.financeCode;
        return showError(R.string.err_finanzierung);
      }
      case 3:{
        return showError(R.string.err_token);
      }
      case 4:{
        return showError(R.string.err_token);
      }
      case 5:{
        return showError(R.string.err_server);
      }
      default:{
        break;
      }
    }
    // A reply without a file name is a server error, whatever its status.
    if (StringUtils.isEmpty(ident.fileName))
      return showError(R.string.err_server);

    this.remoteName =ident.fileName;
    this.displayName = ident.title;
    if (this.localPath == null) {
      if (StringUtils.isEmpty(displayName))
        displayName = remoteName;
      localPath = mapName(displayName);
    }
    if (TaskManager.isThreadCanceled()) return false;

    downloadFile();
    if (TaskManager.isThreadCanceled()) return false;

    progress.setLimit(R.string.task_repl_activate);
    SourceRegistry.Source source = SourceRegistry.find(this.baseUrl);
    if (source == null)
      throw new TaskException(R.string.repl_msg_noConnection);

    ParoleMessage domain = null;
    try {
      StoreBase storage = StoreBase.open(this.localPath);
      domain = new ParoleMessage(storage);
      DocumentSync.syncTarget(domain, source);
    }
    finally{
      if (domain != null)
        domain.unloadAll();
    }
    return true;
  }
  /**
   * Posts the error through TaskManager and returns false, so callers can return its result
   * directly.
   */
  private boolean showError(int msg)
  {
    TaskManager.postError(msg, null);
    return false;
  }
}
