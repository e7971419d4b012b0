/*
 * Phone-side wearable service and helpers for moving vault passwords between phone and watch. Peer
 * events and NodeConnector's one-shot query fill the static connectedNodes list. pendingMessages
 * holds, per node id, AutoLock entries whose vault ids were announced to that node. flushPending
 * sends and drops the entries whose lock is no longer valid, and a peer disconnect locks and
 * clears that node's entries. KeyPusher and KeyReceiver share WearTransferBase, which derives the
 * cipher from the root node's id and reports through notifyResult.
 */
package com.JalnoVo.Parole.Android.Unlock;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.hydrate.ObjectDomain;
import app.hydrate.Primitives;

import com.JalnoVo.Parole.AutoLock;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.File.FileItem;
import com.JalnoVo.Parole.crypt.KeyCipher;
import com.JalnoVo.Parole.crypt.ReportStorage;
import com.JalnoVo.Parole.wear.link.WearEvent;
import com.JalnoVo.Parole.wear.link.WearMessageTask;
import com.JalnoVo.Parole.wear.link.WearPaths;
import com.JalnoVo.Parole.wear.link.WearServiceBase;
import com.JalnoVo.Video.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class WatchConnectedService extends WearServiceBase {
  private static final String TAG = WatchConnectedService.class.getSimpleName();

  /**
   * Shared by all instances and threads; every access locks on the list itself.
   */
  private static final ArrayList<Node> connectedNodes = new ArrayList<>();
  /**
   * Keyed by node id; the map and its lists are guarded by locking pendingMessages.
   */
  private static final HashMap<String,ArrayList<PendingMessage>> pendingMessages = new HashMap<>();
  
  public static int getNodeCount() {
    synchronized (connectedNodes) { return connectedNodes.size(); }
  }

  public static boolean hasNodes() {
    return getNodeCount() > 0;
  }
  
  @Override
  protected void registerHandlers() {
    super.registerHandlers();
    // Registering here routes PATH_UNLOCK requests to PasswordUnlockHandler.
    WearServiceBase.register(new PasswordUnlockHandler());
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onMessageReceived(MessageEvent messageEvent) {
    super.onMessageReceived(messageEvent);
  }

  @Override
  public void onPeerConnected(Node peer) {
    super.onPeerConnected(peer);
    addNode(peer);
  }
  
  @Override
  public void onPeerDisconnected(Node peer) {
    super.onPeerDisconnected(peer);
    synchronized (connectedNodes) {
      connectedNodes.remove(peer);
    }
    // The disconnected node's entries are locked through release and then cleared; the map keeps
    // the key with an empty list.
    synchronized (pendingMessages) {
      ArrayList <PendingMessage> list = pendingMessages.get(peer.getId());
      if (list != null) {
        for (PendingMessage msg : list)
          msg.release();
        list.clear();
      }
    }
  }

  private static void addNode(Node peer) {
    if (peer == null)
      return;
    synchronized (connectedNodes) {
      // Skips a peer already present, for example one found earlier by NodeConnector; this relies
      // on Node equality.
      if (!connectedNodes.contains(peer))
        connectedNodes.add(peer);
    }
  }
  
  public static void connect(Context context) {
    // Each call builds its own client, which connects, replaces the node list once and then
    // disconnects.
    new NodeConnector(context);
  }
  
  private static class NodeConnector implements
      GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
  {
    private Context context;
    private GoogleApiClient client;
    
    public NodeConnector(Context context) {
      this.context = context;
      if (this.context == null)
        return;
      client = new GoogleApiClient.Builder(context)
              .addApi(Wearable.API)
              .addConnectionCallbacks(this)
              .addOnConnectionFailedListener(this)
              .build();
      client.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
      // await blocks, so the query runs on a new thread instead of inside the connection callback.
      new Thread(new Runnable() {
        @Override
        public void run() {
          fetchConnectedNodes();
        }
      }).start();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }
  
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
      this.context = null;
    }
    
    private void fetchConnectedNodes() {
      NodeApi.GetConnectedNodesResult result = Wearable.NodeApi.getConnectedNodes(client).await();
      synchronized (connectedNodes) {
        // The list is replaced by the current snapshot, which drops nodes added by earlier events
        // that are gone.
        connectedNodes.clear();
        connectedNodes.addAll(result.getNodes());
      }
      client.disconnect();
      client = null;
      context = null;
    }
  }
  
  /**
   * The key name is the file name of the vault's path, or null when the vault has no path.
   */
  private static String toKeyString(SyncVault keyFile) {
    String path = ObjectDomain.getPath(keyFile);
    if (path == null)
      return null;
    return new FileItem(false,path).getName();
  }
  
  /** Meldet der Smartwatch die ausstehenden Einträge,
   * deren Sperre nicht mehr gilt, und entfernt sie
   * aus der Warteliste.
   */
  public static void flushPending(Context context) {
    synchronized (pendingMessages) {
      for (String node : pendingMessages.keySet()) {
        ArrayList<PendingMessage> list = pendingMessages.get(node);
        if (list == null)
          continue;
        ArrayList<PendingMessage> done = new ArrayList<>();
        // An entry whose lock is no longer valid is sent to the node it was queued for and
        // removed; entries still valid stay. Sending happens while pendingMessages is locked.
        for (PendingMessage msg : list) {
          if (msg.item.isValid())
            continue;
          done.add(msg);
          MessageSender pusher = new MessageSender(context, msg.data);
          pusher.send(msg.key);
        }
        list.removeAll(done);
      }
    }
  }
  
  private static class MessageSender extends WearMessageTask {
    private String keyString;
    private boolean enabled;
    private byte[] uuidBytes;
    
    /**
     * Announces a vault id with its flag; queue uses this with false when it adds an entry.
     */
    public MessageSender(Context context, SyncVault owner, boolean enabled) {
      super(context,WearPaths.PATH_SYNC,false);
      if (owner == null)
        return;
      this.uuidBytes = Primitives.toBytes(owner.getId());
      this.enabled = enabled;
      this.keyString = toKeyString(owner);
    }

    @Override
    protected void fillData(DataMap dataMap) {
      dataMap.putByteArray(WearPaths.KEY_DATA,uuidBytes);
      dataMap.putBoolean(WearPaths.KEY_FLAG,enabled);
      dataMap.putString(WearPaths.KEY_NAME,keyString);
    }

    /**
     * Used by flushPending with the stored id bytes and the flag true; keyString stays null here.
     */
    public MessageSender(Context context, byte[] data) {
      super(context,WearPaths.PATH_SYNC,false);
      this.uuidBytes = data;
      this.enabled = true;
    }
    
    @Override
    protected void onResponse(WearEvent evt) {
    }
  }

  public static class KeyPusher extends WearTransferBase {
    private PushCallback callback;

    public KeyPusher(Context context, SyncVault keyFile, String password) {
      super(context,keyFile);
      // password is set before the callback is created and started, because fillData reads it.
      this.password = password;
      this.callback = new PushCallback();
      this.callback.sendToCapability(R.string.ps_capability_store);
    }

    private class PushCallback extends WearMessageTask {
  
      public PushCallback() {
        super(KeyPusher.this.context,WearPaths.PATH_STORE);
      }
  
      @Override
      protected void fillData(DataMap dataMap) {
        // The vault id is always sent; the encrypted password and the name only when a password
        // was given.
        dataMap.putByteArray(WearPaths.KEY_DATA,Primitives.toBytes(uuid));
        if (password != null) {
          // Same root-id key as in the pull path, so the watch can hand back bytes that
          // KeyReceiver decrypts.
          KeyCipher crypter = createCrypter();
          byte[] data = password.getBytes(WearTransferBase.utf8);
          crypter.encryptInPlace(data);
          dataMap.putByteArray(WearPaths.KEY_PAYLOAD,data);
          dataMap.putString(WearPaths.KEY_NAME, toKeyString(owner));
        }
      }
  
      @Override
      protected void onResponse(WearEvent evt) {
        notifyResult(true);
      }
  
      @Override
      protected void onRetry(int attemptsLeft) {
        // Failure is reported only once no retries remain.
        if (attemptsLeft < 1)
          notifyResult(false);
      }
  
      @Override
      protected void onTimeout() {
        notifyResult(false);
      }
  
      @Override
      protected void onFailure(WearEvent evt) {
        notifyResult(false);
      }
    }
  }

  /**
   * Node id that answered a pull, together with the decrypted password.
   */
  public static class PendingKey {
    public final String key;
    public final String value;
    
    public PendingKey(String nodeId, String pwd) {
      key = nodeId;
      value = pwd;
    }

    public void queue(Context context, SyncVault vault, AutoLock password) {
      // Nothing is queued when the lock is missing or already invalid.
      if ((password == null) || !password.isValid())
        return;
      synchronized (pendingMessages) {
        ArrayList<PendingMessage> list = pendingMessages.get(key);
        if (list == null) {
          list = new ArrayList<>();
          pendingMessages.put(key,list);
        } else {
          // An existing list is pruned of invalid entries before the new one is added.
          prune(list);
        }
        byte[] data = Primitives.toBytes(vault.getId());
        list.add(new PendingMessage(key,password,data));
      }
      // The announcement is sent outside the pendingMessages lock and only when a context is
      // available.
      if (context != null) {
        MessageSender pusher = new MessageSender(context, vault, false);
        pusher.send(key);
      }
    }

    /**
     * Invalid entries are dropped here without being sent, unlike in flushPending.
     */
    private void prune(ArrayList<PendingMessage> list) {
      if (list == null)
        return;
      ArrayList<PendingMessage> remove = new ArrayList<>();
      for (PendingMessage pending : list) {
        if (!pending.item.isValid())
          remove.add(pending);
      }
      list.removeAll(remove);
    }
  }

  public static class KeyReceiver extends WearTransferBase {
    private PendingKey received;
    private final ReceiveCallback callback;


    public KeyReceiver(Context context, SyncVault keyFile) {
      super(context,keyFile);
      this.callback = new ReceiveCallback();      
      // The pull request starts from the constructor; the outcome arrives through onResult.
      this.callback.requestFromCapability(R.string.ps_capability_store);
    }

    public PendingKey getReceived() {
      return received;
    }

    private class ReceiveCallback extends WearMessageTask {
      /**
       * Set by onRetry and counted down by each empty, undecryptable or failed response. For
       * example, onRetry(2) followed by two failures reaches 0 and reports false.
       */
      private int attemptsLeft = 0;

      public ReceiveCallback() {
        super(KeyReceiver.this.context,WearPaths.PATH_PULL);
      }
      @Override
      protected void fillData(DataMap dataMap) {
        dataMap.putByteArray(WearPaths.KEY_DATA,Primitives.toBytes(uuid));      
      }

      @Override
      protected void onResponse(WearEvent evt) {
        // Locking callback keeps responses from several nodes apart; once one password is
        // decrypted, later responses return early.
        synchronized (callback) {
          if (password != null)
            return;
          byte[] data = evt.data.getByteArray(WearPaths.KEY_PAYLOAD);
          if (data != null) {
            KeyCipher crypter = createCrypter();
            try {
              crypter.decryptInPlace(data);
              String text = new String(data, WearTransferBase.utf8);
              password = text;
              received = new PendingKey(evt.nodeId, text);
              notifyResult(true);
              return;
            } catch (Exception ex) {
              Log.e(TAG,"decrypt key",ex);
            }
          }
          attemptsLeft -= 1; 
          if (attemptsLeft <= 0)
            notifyResult(false);
        }
      }

      @Override
      protected void onRetry(int attemptsLeft) {
        synchronized (callback) {
          this.attemptsLeft = attemptsLeft;
          if (attemptsLeft < 1)
            notifyResult(false);
        }
      }

      @Override
      protected void onFailure(WearEvent evt) {
        synchronized (callback) {
          if (password != null)
            return;
          attemptsLeft -= 1; 
          if (attemptsLeft <= 0)
            notifyResult(false);
        }
      }

      @Override
      protected void onTimeout() {
        notifyResult(false);
      }
    }
  }
  
  public static class WearTransferBase {
    /**
     * UTF-8 is used for the password bytes in both directions.
     */
    protected static final Charset utf8 = Charset.forName("UTF-8");

    protected Context context;
    protected SyncVault owner;
    protected UUID uuid;
    protected String password;

    public WearTransferBase(Context context, SyncVault keyFile) {
    this.context = context;
      // With a null context, owner and uuid stay null.
      if (this.context == null)
        return;
      this.owner = keyFile;
      if (owner != null)
        this.uuid = this.owner.getId();
    }

    /**
     * Same layout as in EncryptedPasswordRecord: id bytes followed by one zero byte.
     */
    protected static KeyCipher keyFromUuid(UUID id) {
      byte[] serial = Primitives.toBytes(id);
      byte[] data = new byte[serial.length + 1];
      data[serial.length] = 0x00; // abschließendes Nullbyte
      for (int i = 0; i < serial.length; i++)
        data[i] = serial[i];
      return new ReportStorage(data);
    }

    /**
     * Returns null when there is no owner or no root node.
     */
    protected KeyCipher createCrypter() {
      if (owner == null)
        return null;
      Knoten slot = owner.getRoot();
      if (slot == null)
        return null;
      return keyFromUuid(slot.getId());
    }

    protected void notifyResult(final boolean ok) {
      // When the context is an Activity, onResult runs on its UI thread; otherwise it runs on the
      // calling thread.
      if (context instanceof Activity) {
        ((Activity)context).runOnUiThread(new Runnable() {
          @Override
          public void run() {
            onResult(ok);
          }});
      } else {
        onResult(ok);
      }
    }
    
    /** Muss in der abgeleiteten Klasse überschrieben werden.
     * ok meldet, ob die Übertragung gelungen ist.
     */
    protected void onResult(boolean ok) {
      throw null;
    }
  }
  
  public static class PendingMessage {
    public final String key;
    public final AutoLock item;
    public final byte[] data;

    void release() {
      // Locks the held AutoLock; onPeerDisconnected calls this for the entries of a node that
      // left.
      if (item != null)
        item.lock();
    }

    /**
     * Created only by PendingKey.queue.
     */
    private PendingMessage(String node, AutoLock password, byte[] data) {
      key = node;
      item = password;
      this.data = data;
    }
  }
}
