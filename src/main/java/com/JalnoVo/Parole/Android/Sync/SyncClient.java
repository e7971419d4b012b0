/*
 * Sends account, product, license, device, record and file requests to a server and returns the
 * typed replies. Each request method starts with createSession. createSession first makes sure a
 * server token exists, fetching it over plain HTTP from baseUrl+"p" with an expiry. It then opens
 * a channel from the source registered under baseUrl+"tube/" and wraps an in-memory UpgradeSource
 * that carries the server token and a session token shared by all clients. Requests travel as
 * Envelopes, and receive unwraps the reply or gives null. A commit failing with code 4 clears the
 * server token, so the next session fetches a new one.
 */
package com.JalnoVo.Parole.Android.Sync;

import android.content.Context;
import android.os.SystemClock;

import app.core.hydrate.DataChannel;
import app.common.hydrate.MemoryStorage;
import app.hydrate.EmptyByteSource;
import app.hydrate.ObjectDomain;
import app.hydrate.StoreBase;
import app.hydrate.Timestamp;
import app.index.SourceRegistry;

import com.JalnoVo.Parole.Address;
import com.JalnoVo.Parole.Android.Attach.HttpDownloader;
import com.JalnoVo.Parole.CodedException;
import com.JalnoVo.Parole.server.UpgradeSource;
import com.JalnoVo.Parole.server.ServerMessages.AccountInfo;
import com.JalnoVo.Parole.server.ServerMessages.DeviceRegistration;
import com.JalnoVo.Parole.server.ServerMessages.Envelope;
import com.JalnoVo.Parole.server.ServerMessages.FileUpload;
import com.JalnoVo.Parole.server.ServerMessages.LicenseRequest;
import com.JalnoVo.Parole.server.ServerMessages.LicenseResponse;
import com.JalnoVo.Parole.server.ServerMessages.ProductsRequest;
import com.JalnoVo.Parole.server.ServerMessages.ProductsResponse;
import com.JalnoVo.Parole.server.ServerMessages.RecordUpload;
import com.JalnoVo.Parole.crypto.CipherHalf;
import com.JalnoVo.Parole.shop.ProductCatalog;
import com.JalnoVo.Parole.shop.ProductReader;

import util.core.FileNames;
import util.core.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/*** this is the client to talk to a Parole-Server
 ** it also understands some commands that are not part of a document-sync
 **
 **/
public class SyncClient {
  public final String baseUrl;
  /**
   * Deadline for sessionToken in SystemClock.elapsedRealtime milliseconds. This field belongs to
   * each client while sessionToken is static, so a new client starts at 0 and generates a fresh
   * session token on its first session.
   */
  private long sessionExpiry;
  private CipherHalf serverToken;
  /**
   * Wall-clock deadline from Timestamp.nowMillis for serverToken; 0 means no token has been
   * fetched.
   */
  private long tokenExpiry;
  /**
   * Static, so every SyncClient in the process uses the same session token until it is
   * regenerated.
   */
  private static CipherHalf sessionToken;

  public SyncClient(String baseUrl){
    this.baseUrl = baseUrl;
  }

  /**
   * Binds one domain to one channel: send queues an Envelope, and receive commits and unwraps the
   * reply.
   */
  private class SyncSession extends  ObjectDomain.ReplicationBuilder{
    public SyncSession(ObjectDomain domain, DataChannel endpoint)
    {
      super(domain, endpoint);
    }

    public void send(Object request)
    {
      // The cast holds because createSession always builds the session around an UpgradeSource.
      add(new Envelope((UpgradeSource)domain, request, true));
    }

    public <R> R receive(Class<R> cl)
    {
      // receive does the commit, so send must come first. It returns null when there is no
      // envelope, no content, or content of another type; for example, asking for LicenseResponse
      // when the reply holds AccountInfo gives null.
      Envelope e = commitFor(Envelope.class);
      if (e==null) return null;
      Object res = e.getContent();
      if (res == null) return null;
      if (cl.isAssignableFrom(res.getClass()) ==false)
        return null;

      // The isAssignableFrom check above guarantees this unchecked cast succeeds.
      return (R)res;
    }

    @Override
    public Object[] commit() {
      // A commit failing with code 4 clears serverToken and rethrows, so the next getToken call
      // fetches a new token; other codes only rethrow.
      try{
        return super.commit();
      }
      catch (CodedException e)
      {
        // code 4: the server token is no longer accepted, fetch a new one next time
        if (e.code == 4)
          serverToken = null;
        throw e;
      }
    }

    /**
     * Unloads the in-memory domain; downloadProducts calls this in its finally block.
     */
    public void release() throws IOException {
      domain.unloadAll();
    }
  }

  /**
   * Returns null, with nothing sent, when no server token can be obtained or no channel can be
   * found. The token comes first because findServer reads serverToken.
   */
  private SyncSession createSession() throws Exception {

    if (getToken() == null)
      return null;

    DataChannel endpoint = findServer();
    if (endpoint == null)
      return  null;

    // Each session gets fresh empty in-memory storage, so nothing carries over from earlier
    // sessions.
    MemoryStorage st = new MemoryStorage();
    st.setSource(new EmptyByteSource());
    UpgradeSource upgrade = new UpgradeSource(st);
    upgrade.setServerToken(this.serverToken);

    // If CipherHalf.generate throws NoSuchAlgorithmException, the old token (or null) stays in use
    // and the expiry is not advanced.
    if ((this.sessionToken == null) || (this.sessionExpiry < SystemClock.elapsedRealtime())){
      try {
        this.sessionToken = CipherHalf.generate(1);
        // 3600000 ms is one hour.
        this.sessionExpiry = SystemClock.elapsedRealtime() + 3600000;
      }
      catch (NoSuchAlgorithmException e)
      {
      }
    }

    upgrade.setSessionToken(this.sessionToken);

    return new SyncSession(upgrade, endpoint);
  }

  /** find a Connector to the server
   */
  private  DataChannel findServer()
  {
    if (this.serverToken == null)
      return null;

    SourceRegistry.Source source = SourceRegistry.find(baseUrl + "tube/");
    if (source==null) return null;

    // nameUUIDFromBytes gives a name-based (MD5) UUID, so the same first token part always selects
    // the same channel id.
    return source.openSource(UUID.nameUUIDFromBytes(this.serverToken.part(0).getBytes(StandardCharsets.UTF_8)));
  }
  /**
   * Set once any products reply arrives; after that loadProducts no longer downloads for the life
   * of this client.
   */
  private boolean productsLoaded;
  /*** fetch the account-Data from the Server
   **/
  public AccountInfo getInfo() throws Exception{
    SyncSession session = createSession();
    if (session == null) return null;

    // An empty AccountInfo serves as the query; the reply must be an AccountInfo too, or the
    // result is null.
    session.send(new AccountInfo());
    return session.receive(AccountInfo.class);
  }
  /**
   * get ephemeral Server-Token from the Server. Omit any encryption here
   * this token is used to call servers-API
   */
  public CipherHalf fetchToken() throws Exception {
    // Clearing both fields first means a failed or empty response leaves the token null. The first
    // line is "token" or "token:seconds"; "abc:600" gives an expiry of now plus 600000 ms. A
    // missing or unparsable duration leaves tokenExpiry at 0, which the check at the end turns
    // into one hour. "abc:0" expires immediately, so the next getToken fetches again.
    final URL url = new URL(baseUrl + "p");
    this.serverToken = null;
    this.tokenExpiry = 0;
    new HttpDownloader(url){

      @Override
      protected void process(HttpURLConnection conn, InputStream input) throws Exception {
        InputStreamReader iput = new InputStreamReader(input);
        LineNumberReader mput =new LineNumberReader(iput);
        String stoken = mput.readLine();
        if (StringUtils.isEmpty(stoken)) return;

        int sep = stoken.indexOf(':');
        if (sep < 0)
          serverToken = CipherHalf.parse(stoken);
        else
        {
          serverToken = CipherHalf.parse(stoken.substring(0, sep));
          int len = 0;
          try{
            String duration = stoken.substring(sep+1);
            len = Integer.parseInt(duration);
            tokenExpiry = Timestamp.nowMillis()  + 1000L * len;
          }
          catch (Exception e) {}
        }
        if (tokenExpiry <= 0)
          tokenExpiry = Timestamp.nowMillis() + 60 * 60 * 1000;
      }
    }.download();
    return this.serverToken;
  }
  public CipherHalf getToken()  throws Exception {
    // The token is fetched again when it is missing or its expiry time has been reached.
    if ((this.serverToken == null) || (this.tokenExpiry <= Timestamp.nowMillis()))
      return fetchToken();
    else
      return this.serverToken;
  }
  /**
   * get the Products file from the server
   */
  public boolean downloadProducts(File path) throws Exception {
    if (path == null) return false;
    SyncSession session = createSession();
    if (session == null) return false;
    try {
      // The cache file's modification time is sent as "since"; a missing file sends
      // Timestamp.ZERO.
      Timestamp since = Timestamp.ZERO;
      if (path.exists())
        since = Timestamp.fromMillis(path.lastModified());

      session.send(new ProductsRequest(since));
      ProductsResponse msg = session.receive(ProductsResponse.class);
      if (msg == null) return false;

      byte[] block = msg.getData();
      // A reply counts as loaded even without data; null data leaves the existing file untouched
      // and still returns true.
      this.productsLoaded = true;
      if (block == null) return true;

      FileOutputStream output = new FileOutputStream(path);
      try {
        output.write(block);
      } finally {
        output.close();
      }
    }
    finally{
      session.release();
    }
    return true;
  }

  public ProductCatalog loadProducts(Context context) throws Exception {
    // Downloads at most once per client and ignores the download result, so an older cache file is
    // still read when the download fails. Returns null when no cache file exists or the store
    // cannot be opened.
    File cache = new File(context.getFilesDir(), "produkte.google");
    if (productsLoaded == false)
      downloadProducts(cache);
    if (cache.exists() == false) return null;

    // open reads the store's header, which prepares it for the reader.
    StoreBase st = StoreBase.open(cache.getAbsolutePath());
    if (st == null) return null;

    return ProductReader.read(new ProductReader(st));
  }
  
  /**
   * check the validity of a serial-code
   */
  public LicenseResponse checkLicense(String serial, String deviceId) throws Exception {
    // An empty serial returns null without contacting the server.
    if (StringUtils.isEmpty(serial)) return null;
    SyncSession session = createSession();
    if (session == null) return null;

    LicenseRequest req = new LicenseRequest();
    req.serial = serial;
    req.deviceId = deviceId;
    session.send(req);
    return session.receive(LicenseResponse.class);
  }
  /**
   * Register the Device-Id within the Service.
   */
  public DeviceRegistration registerDevice(UUID deviceUuid, String name) throws Exception {
    // A nil UUID returns null without contacting the server.
    if (FileNames.isNil(deviceUuid)) return null;
    SyncSession session = createSession();
    if (session == null) return null;

    DeviceRegistration req = new DeviceRegistration();
    req.deviceId = deviceUuid;
    req.name = name;
    session.send(req);
    return session.receive(DeviceRegistration.class);
  }

  /**
   * upload a page with teile-Data
   * @return true on success
   */
  public boolean submitRecord(Address from, Address to, String line, int count, String[] data) throws Exception {
    SyncSession session = createSession();
    if (session == null) return false;

    RecordUpload req = new RecordUpload(from, to, line, count, data);
    session.send(req);
    RecordUpload ret = session.receive(RecordUpload.class);
    // Success needs an echoed RecordUpload whose status is 0; no reply or any other status gives
    // false.
    return (ret != null) && (ret.status == 0);
  }

  /* upload a file
  */
  public boolean uploadFile(String name, byte[] data) throws Exception {
    if (StringUtils.isEmpty(name) || (data == null))
      return false;
    SyncSession session = createSession();
    if (session == null) return false;

    FileUpload req = new FileUpload(name, data);
    session.send(req);
    // No reply is read, so the queued upload is sent by calling commit directly. Any exception,
    // including the code-4 rethrow, becomes false.
    try {
      session.commit();
    }
    catch (Exception e) {
      return false;
    }
    return true;
  }

}
