/*
 * Holds process-wide, statically created handler lists that act as named signal channels. Senders
 * and listeners reach a channel through its public static field, so no caller has to pass
 * references around. Each channel is typed by its payload: nodes, strings, UUIDs, Uris,
 * credentials, mail conversations, attachments, Pair values, or plain Object. All lists are built
 * when the class is first loaded, and their state is shared by every caller in the process.
 */
package com.JalnoVo.Parole.Android;

import android.net.Uri;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Android.Attach.AttachedPair;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.Address;

import java.util.UUID;

/** static signal channels. */
public class Channels {
  /**
   * Static initializers run in textual order at class load, so every channel exists before any
   * code can reach it. The fields are not final, so assigning a new list to one leaves any code
   * that kept the earlier reference on the earlier list.
   */
  public static ClickHandlerList<Knoten> onOpenKnoten = new ClickHandlerList<>();
  public static ClickHandlerList<Knoten> onSelectKnoten = new ClickHandlerList<>();
  public static ClickHandlerList<Knoten> onSync = new ClickHandlerList<>();
  public static ClickHandlerList<Knoten> onRefresh = new ClickHandlerList<>();
  public static ClickHandlerList<Knoten> onStart = new ClickHandlerList<>();
  public static ClickHandlerList<Knoten> onStop = new ClickHandlerList<>();
  public static ClickHandlerList<Knoten> onResume = new ClickHandlerList<>();
  public static ClickHandlerList<Knoten> onAdd = new ClickHandlerList<>();
  public static ClickHandlerList<Knoten> onCreateLock = new ClickHandlerList<>();
  public static ClickHandlerList<Knoten> onPositionChange = new ClickHandlerList<>();
  public static ClickHandlerList<Knoten> onOpenRelated = new ClickHandlerList<>();
  /**
   * actionOpen, actionClose and onTitleChanged carry String payloads, not nodes, so they need
   * their own listener lists typed to match.
   */
  public static ClickHandlerList<String> actionOpen = new ClickHandlerList<>();
  public static ClickHandlerList<String> actionClose = new ClickHandlerList<>();
  public static ClickHandlerList<Knoten> onReady = new ClickHandlerList<>();
  public static ClickHandlerList<String> onTitleChanged = new ClickHandlerList<>();
  /**
   * Carries the PickTask to start.
   */
  public static ClickHandlerList<PickTask> onStartTask = new ClickHandlerList<>();
  /**
   * Object-typed channels such as this one accept any payload, so a receiver has to check or cast
   * the value itself.
   */
  public static ClickHandlerList<Object> genericSignal = new ClickHandlerList<>();
  public static ClickHandlerList<Object> actionShow = new ClickHandlerList<>();

  static {
    // constructed but never stored
    new ClickHandlerList<>();
  }

  public static ClickHandlerList<Knoten> onShowStack = new ClickHandlerList<>();
  public static ClickHandlerList<Knoten> onEditKnoten = new ClickHandlerList<>();
  public static ClickHandlerList<Knoten> onUnlink = new ClickHandlerList<>();
  public static ClickHandlerList<Knoten> onKnotenAdd = new ClickHandlerList<>();
  public static ClickHandlerList<Knoten> onAddContent = new ClickHandlerList<>();
  public static ClickHandlerList<AttachedPair> onAttachment = new ClickHandlerList<>();
  public static ClickHandlerList<Object> onData = new ClickHandlerList<>();
  public static ClickHandlerList<Object> onAlert= new ClickHandlerList<>();
  public static ClickHandlerList<Object> onTick= new ClickHandlerList<>();
  public static ClickHandlerList<Knoten> onSetTopKnoten= new ClickHandlerList<>();
  public static ClickHandlerList<Knoten> onMoveKnoten= new ClickHandlerList<>();
  public static ClickHandlerList<Knoten> onCancelled= new ClickHandlerList<>();
  public static ClickHandlerList<Knoten> onPaused= new ClickHandlerList<>();
  public static ClickHandlerList<Knoten> onResumed= new ClickHandlerList<>();

  static {
    // constructed but never stored
    new ClickHandlerList<>();
  }

  public static ClickHandlerList<Knoten> onReset= new ClickHandlerList<>();
  /**
   * Payment and receipt channels carry Credential values rather than nodes.
   */
  public static ClickHandlerList<Credential> onPayment= new ClickHandlerList<>();
  public static ClickHandlerList<Credential> onReceipt = new ClickHandlerList<>();
  public static ClickHandlerList<MailConversation> onNotice = new ClickHandlerList<>();

  /**
   * Session and request ids are kept on separate UUID channels, so a listener on one never
   * receives ids sent on the other.
   */
  public static ClickHandlerList<UUID> sessionIds = new ClickHandlerList<>();
  public static ClickHandlerList<UUID> requestIds = new ClickHandlerList<>();

  /**
   * Carries android Uri values to whoever listens.
   */
  public static ClickHandlerList<Uri> contentUri = new ClickHandlerList<>();
  public static ClickHandlerList<Object> onEvent = new ClickHandlerList<>();

  /**
   * Bundles a node with an Address so both travel as one payload on pairSignal. Both fields are
   * final and set once in the constructor, and neither argument is checked for null.
   */
  public static class Pair {
    public final Knoten item;
    public final Address meta;
    public Pair(Knoten i, Address m) {
      item = i;
      meta = m;
    }
  }

  /**
   * Listeners receive the Pair instance the sender built.
   */
  public static ClickHandlerList<Pair> pairSignal = new ClickHandlerList<>();

  /**
   * Node and mail changes, clicks and tree events that lists and views pass to each other.
   */
  public static ClickHandlerList<Knoten> knotenChanged = new ClickHandlerList<>();
  public static ClickHandlerList<MailConversation> mailChanged = new ClickHandlerList<>();
  public static ClickHandlerList<Knoten> nodeClicked = new ClickHandlerList<>();
  public static ClickHandlerList<Knoten> onLinkAdd = new ClickHandlerList<>();
  public static ClickHandlerList<Knoten> onParentShown = new ClickHandlerList<>();
  public static ClickHandlerList<Knoten> onTreeChanged = new ClickHandlerList<>();
  public static ClickHandlerList<Knoten> onSyncLock = new ClickHandlerList<>();
  /**
   * Asks the views showing an image to draw it again.
   */
  public static ClickHandlerList<Object> ImageViewRefresher = new ClickHandlerList<>();
}
