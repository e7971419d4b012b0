/*
 * Shows the messages under one source node, either a mail conversation or a tag container, and
 * lets the user compose a reply draft that is queued and sent in the background. onCreate resolves
 * the source, builds the views, starts a MessageLoader that fills MessageAdapter and counts unread
 * items, and creates the SendQueue unless background downloads are active. The draft is held in
 * draftRef: syncDraft creates or updates it from the input field, sendDraft hands it to SendQueue
 * and resetDraft clears it, while IdentityAdapter shows either the draft's lead addresses or the
 * recipients of the current message. SendQueue collects actions in a locked list, and a FlushTask
 * executes them against the sync vault, marks the loaded items read and refreshes the loader. The
 * lifecycle methods attach, advance or cancel that queue.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import app.data.ArrayShadowList;
import util.func.AttachCallback;
import common.lib.events.ChangeListener;
import app.hydrate.ObjectDomain;
import app.hydrate.WrappedList;
import util.core.StringUtils;
import app.threads.TaskManager;

import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Widget.BarButton;
import com.JalnoVo.Android.Widget.EditTextSIP;
import com.JalnoVo.Android.Widget.LazyItemAdapter;
import com.JalnoVo.Android.Widget.LazyItemsView;
import com.JalnoVo.Android.Widget.LazyListAdapter;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Parole.Android.Attach.BackgroundDownloadsView;
import com.JalnoVo.Parole.Android.Attach.KnotenAttachedLineView;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.ExecutionMode;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Modern.ActivityEasyKnoten;
import com.JalnoVo.Parole.Android.Modern.ActivityEasyKnotenEdit;
import com.JalnoVo.Parole.Android.Tools.ActivityGlobalStack;
import com.JalnoVo.Parole.Android.Tools.BatchActionPrompter;
import com.JalnoVo.Parole.Android.Tools.ScheduledTask;
import com.JalnoVo.Parole.BaseListView;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.MessageLoaderBase;
import com.JalnoVo.Parole.TagContainer;
import com.JalnoVo.Parole.TagList;
import com.JalnoVo.Video.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ActivityMessages extends ActivityMailsBasis {
  private MessageAdapter messageAdapter = new MessageAdapter();

  /**
   * Set the first time the loader finishes while a queue exists, so the queue is attached and
   * identities refreshed only once.
   */
  private boolean queueStarted;
  private LazyListView receiversList;
  private EditTextSIP messageInput;
  private BarButton sendButton;
  private BarButton receiversButton;
  private View noReceiverView;
  LazyItemsView itemsView;
  private MessageScrollPanel draftPanel;
  private ViewGroup draftContainer;
  private IdentityAdapter identityAdapter;
  /**
   * Node whose messages are listed; saveDraftText replaces it with the new draft when the original
   * node was not a message source.
   */
  private ObjectDomain.Ref<Knoten> sourceRef;
  private KnotenAttachedLineView attachedView;
  /**
   * Null when the source is neither a mail conversation nor a tag container; built in onCreate or
   * later by ensureThread.
   */
  private MessageLoader threadHolder;
  /**
   * True for MailConversation and TagContainer sources; it gates the loader, refreshMessage and
   * several menu items.
   */
  private boolean isMessageSource;
  /**
   * Draft being composed; empty until syncDraft or saveDraftText creates it or openDraftSelection
   * adopts an unsent mail, and cleared again by resetDraft.
   */
  private ObjectDomain.Ref<MailConversation> draftRef;
  private int unreadCount;
  /**
   * Conversation chosen through setPrimary; currentMessage returns it before any fallback.
   */
  private ObjectDomain.Ref<MailConversation> primaryRef;
  /**
   * While true, currentMessage falls back to the last loaded item and then to the source when
   * nothing is chosen.
   */
  private boolean useCurrent = true;
  /**
   * Stays null while background downloads were active at creation; attachListener creates it
   * later.
   */
  private SendQueue sendQueue;
  /**
   * Runs after the downloads dialog or straight from onResume: it finishes the screen if downloads
   * are still active, creates the queue on its first run, and otherwise re-attaches it only after
   * a return flagged by returnPending.
   */
  private final AttachCallback attachListener = new AttachCallback() {
    @Override
    public void run() {
      if (BackgroundDownloadsView.hasActiveDownloads(false)) {
        finish();
      } else if (sendQueue == null) {
        sendQueue = new SendQueue();
      } else if (returnPending) {
        sendQueue.attach();
        if (threadHolder != null) {
          threadHolder.refresh();
        }
      }
      returnPending = false;
    }
  };
  /**
   * When true the loader also lists the draft itself; saveDraftText resets it for each new draft.
   */
  private boolean sentFlag;
  /**
   * Elapsed realtime at creation, used by onPause to skip marking items read if the screen closes
   * within 3000 ms.
   */
  private long startTime;
  /**
   * Set before leaving for the receivers screen and on a non-final pause, so the next
   * attachListener run re-attaches the queue and reloads.
   */
  private boolean returnPending;
  /**
   * Set by result code 346; onResume then runs a BatchActionPrompter on pendingItem before the
   * attach step.
   */
  private boolean resultReturned;
  /**
   * Copied into the loader's checkPending on every reset; resetDraft clears it so later loads stop
   * adopting an unsent mail as the draft.
   */
  private boolean useOld = true;
  /**
   * Node last opened by ItemEditListener, handed to the batch prompt on resume and cleared there.
   */
  Knoten pendingItem;
  /**
   * Set by every edit of the input and cleared in showMessage; syncDraft copies text into an
   * existing draft only while it is set.
   */
  private boolean textChanged;

  {
    identityAdapter = new IdentityAdapter();
  }
  /**
   * Inflates the menu and registers one controller per item; with hideWhenDisabled the item is
   * hidden whenever its isItemEnabled returns false.
   */
  private void setupMenu() {
    super.showMenuItem(R.menu.activity_messages);

    new ParoleActivity.MenuBinder().bind();

    offerSearchKey();

    // Mark-all-read is offered only for a mail conversation source with an empty group whose
    // thread group does not report all read.
    menuHelper.addMenuListener(
        R.id.menuItem_markAllRead,
        new MenuItemController() {
          {
            hideWhenDisabled = true;
          }

          @Override
          public boolean isItemEnabled(MenuItem item) {
            if (!isMessageSource) {
              return false;
            }
            if (ObjectDomain.isEmptyRef(sourceRef)) {
              return false;
            }
            Knoten source = ObjectDomain.resolve(sourceRef);
            if (!(source instanceof MailConversation)) {
              return false;
            }
            MailConversation conv = (MailConversation) source;
            if (conv.hasGroupThreads()) {
              return false;
            }
            return !conv.getThreadGroup().isAllRead();
          }

          @Override
          public boolean onItemSelected(MenuItem item) {
            // Marks every loaded message read on the calling thread, by filling the queue's
            // pending items from the loader and running its loop.
            sendQueue.ensureProgress();
            return true;
          }
        });

    menuHelper.addMenuListener(
        R.id.menuItem_threadAsList,
        new MenuItemController() {
          {
            hideWhenDisabled = true;
          }

          @Override
          public boolean isItemEnabled(MenuItem item) {
            if (!ParoleActivity.settings.mailEnabled) {
              return false;
            }
            if (!isMessageSource) {
              return false;
            }
            if (ObjectDomain.isEmptyRef(sourceRef)) {
              return false;
            }
            return true;
          }

          @Override
          public boolean onItemSelected(MenuItem item) {
            Knoten source = ObjectDomain.resolve(sourceRef);
            if (!(source instanceof MailConversation)) {
              return false;
            }
            // Finishes this screen, then opens the same conversation in ActivityMailThread.
            finish();
            startCall(ActivityMailThread.class, (MailConversation) source);
            return true;
          }
        });

    menuHelper.addMenuListener(
        R.id.menuItem_edit,
        new MenuItemController() {
          {
            hideWhenDisabled = true;
          }

          @Override
          public boolean isItemEnabled(MenuItem item) {
            // Edit is offered when a draft exists or text has been typed, since openEditor can
            // create a draft from the text.
            return !ObjectDomain.isEmptyRef(draftRef) || messageInput.getText().length() > 0;
          }

          @Override
          public boolean onItemSelected(MenuItem item) {
            return openEditor();
          }
        });

    menuHelper.addMenuListener(
        R.id.menuItem_showStack,
        new MenuItemController() {
          {
            hideWhenDisabled = true;
          }

          @Override
          public boolean isItemEnabled(MenuItem item) {
            return !ParoleActivity.settings.attachCache.isEmpty();
          }

          @Override
          public boolean onItemSelected(MenuItem item) {
            ActivityGlobalStack.StackOptions options = new ActivityGlobalStack.StackOptions();
            // If no draft exists yet but text or recipients are present, one is created first;
            // failing that the current message is moved instead, with attachToSubOption set.
            options.noMoveNodeOption.set(true);
            Knoten moveNode = ObjectDomain.resolve(draftRef);
            if (moveNode == null
                && (!StringUtils.isBlank(messageInput.getText().toString())
                    || !identityAdapter.isEmpty())) {
              moveNode = syncDraft();
            }
            if (moveNode == null) {
              moveNode = currentMessage();
              options.attachToSubOption.set(true);
            }
            startCall(
                ActivityGlobalStack.class, moveNode, options);
            return true;
          }
        });
  }

  /**
   * Cancels the queue and saves the draft before leaving, so the receivers screen edits a
   * persisted draft; nothing opens if no draft could be created because there is no current
   * message.
   */
  private void openReceivers() {
    Knoten knoten = ObjectDomain.resolve(draftRef);
    sendQueue.cancel();
    syncDraft();
    knoten = ObjectDomain.resolve(draftRef);
    if (knoten == null) {
      return;
    }
    // Makes attachListener re-attach the queue and refresh the loader when this screen resumes.
    returnPending = true;
    startCall(ActivityReceivers.class, knoten);
  }

  private void initMessageListeners() {
    // Each listener is constructed as an inner handler of the given handler list, with this
    // activity as both owner and host; the instances are not stored here.
    new MailClickListener(this, Objects.requireNonNull(MessageView.mailClickHandlers), this);
    new ItemSelectListener(this, Objects.requireNonNull(MessageView.knotenSelectHandlers), this);
    new ItemOpenListener(this, Objects.requireNonNull(KnotenAttachedLineView.attachGuard), this);
    new ReceiptListener(this, Objects.requireNonNull(Channels.onReceipt), this);
    new ItemEditListener(this, Objects.requireNonNull(Channels.onOpenKnoten), this);
  }

  /**
   * Builds the loader lazily when it is still missing, which happens after saveDraftText turns a
   * non-message source into a message source; it does nothing once finishing or when the source is
   * gone.
   */
  private void ensureThread() {
    if (threadHolder != null) {
      return;
    }
    if (!isMessageSource) {
      return;
    }
    if (isFinishing()) {
      return;
    }
    Knoten source = ObjectDomain.resolve(sourceRef);
    if (source == null) {
      return;
    }
    threadHolder = new MessageLoader(source);
    messageAdapter.setSource(threadHolder.getItems());
    threadHolder.refresh();
  }

  /**
   * Nothing happens for blank text unless the draft has a named tag entry. Without shown
   * recipients the receivers screen opens instead; otherwise the draft, if any, becomes read-only
   * so the loader will not adopt it again, and the current message is passed as the attach target
   * and the draft as the reply.
   */
  private void sendDraft() {
    MailConversation draft = ObjectDomain.resolve(draftRef);
    String text = messageInput.getText().toString();
    if (StringUtils.isBlank(text) && !hasAddresses((Knoten) draft)) {
      return;
    }
    Knoten attachTo = currentMessage();
    if (identityAdapter.isEmpty()) {
      openReceivers();
      return;
    }
    if (draft != null) {
      draft.setReadOnly(true);
    } else if (attachTo == null) {
      return;
    }
    sendQueue.enqueueSend(text, attachTo, draft);
    resetDraft();
  }

  /**
   * Clears the input and the draft reference and turns off useOld, so the reload started here does
   * not pick an unsent mail back up as the draft; the selection, attachments and draft fields are
   * cleared too.
   */
  private void resetDraft() {
    messageInput.setText("");
    draftRef = null;
    useOld = false;
    if (threadHolder != null) {
      threadHolder.refresh();
    }
    itemsView.getSelector().setValue(null);
    showDraftAttachments(true);
    draftContainer.removeAllViews();
    refreshMessage();
  }

  /**
   * Creates a draft from the current message when none exists, or copies the text into the
   * existing draft only if it was edited since showMessage; returns null when there is no draft
   * and no current message to attach one to.
   */
  final MailConversation syncDraft() {
    String text = messageInput.getText().toString();
    MailConversation draft;
    if (ObjectDomain.isEmptyRef(draftRef)) {
      saveDraftText(text);
      draft = ObjectDomain.resolve(draftRef);
    } else {
      draft = ObjectDomain.resolve(draftRef);
      if (draft != null && textChanged) {
        draft.setText(text);
      }
    }
    return draft;
  }

  /**
   * Picks the message to reply to: the chosen primary first; if useCurrent is false that result
   * stands even when null, otherwise the last loaded item and then the source node are tried.
   */
  private Knoten currentMessage() {
    Knoten message = ObjectDomain.resolve(primaryRef);
    if (!useCurrent) {
      return message;
    }
    if (message != null) {
      return message;
    }
    BaseListView loader = threadHolder;
    message = loader == null || loader.getItems().isEmpty() ? null
        : loader.getItems().get(loader.getItems().size() - 1);
    if (message == null) {
      message = ObjectDomain.resolve(sourceRef);
    }
    return message;
  }

  /**
   * With active downloads the listener is deferred to the downloads dialog; otherwise it runs at
   * once.
   */
  private void updateAttachListener() {
    if (BackgroundDownloadsView.hasActiveDownloads(false)) {
      BackgroundDownloadsView.showDialog(menuHelper, attachListener);
    } else {
      attachListener.run();
    }
  }

  /**
   * Asks the source node to refresh its state; skipped for non-message sources or when the source
   * is gone.
   */
  void refreshMessage() {
    if (!isMessageSource) {
      return;
    }
    Knoten item = ObjectDomain.resolve(sourceRef);
    if (item == null) {
      return;
    }
    item.refreshState();
  }

  @Override
  protected void saveBeforeHandover() {
    super.saveBeforeHandover();
    // Persists the typed text into the draft before the screen is handed over.
    syncDraft();
  }

  /**
   * Returns false when no draft could be made, so the menu or clear-button caller sees the action
   * as unhandled; mailSyncLater is set before the editor opens.
   */
  protected boolean openEditor() {
    MailConversation item = syncDraft();
    if (item == null) {
      return false;
    }
    ParoleSettings.instance.mailSyncLater.setValue(true);

    startCall(ActivityEasyKnotenEdit.class, item);
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Result code 346 is remembered so onResume can run the batch prompt on the item that was
    // opened.
    if (resultCode == 346) {
      resultReturned = true;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    BaumHandler baum = ParoleActivity.settings;
    // While sync is paused, Back resumes sync and restarts the screen instead of leaving it.
    if (!baum.syncPaused) {
      super.onBackPressed();
      return;
    }
    baum.syncPaused = false;
    requestRestart();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Knoten item = loadKnoten(savedInstanceState);
    // A missing or invalid node closes the screen before any view is created.
    if (item == null || !item.isValid()) {
      finish();
      return;
    }
    startTime = SystemClock.elapsedRealtime();
    sourceRef = ObjectDomain.refOf(item);
    isMessageSource = (item instanceof MailConversation) || (item instanceof TagContainer);
    setContentView(R.layout.activity_messages);
    itemsView = findViewById(R.id.am_list);
    messageInput = findViewById(R.id.am_message);
    messageInput.setOnEditorActionListener(
        new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            // Only the IME send action sends; other editor actions are left to the default
            // handling.
            if (actionId != EditorInfo.IME_ACTION_SEND) {
              return false;
            }
            sendDraft();
            return true;
          }
        });
    messageInput.setOnClearClickListener(
        new EditTextSIP.OnClearClickListener() {
          @Override
          public boolean onClear(EditTextSIP view) {
            return openEditor();
          }
        });
    messageInput.setClearTextVisible(false);
    messageInput.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(
              CharSequence charSequence, int startIndex, int shortIndex, int endIndex) {}

          @Override
          public void onTextChanged(
              CharSequence charSequence, int startIndex, int shortIndex, int endIndex) {}

          @Override
          public void afterTextChanged(Editable editable) {
            // Any edit, including setText calls from code, marks the text as changed.
            textChanged = true;
          }
        });
    draftContainer = findViewById(R.id.am_draftFelder);
    draftPanel = findViewById(R.id.am_draftFelderPanel);
    draftPanel.setHasMoreChangedListener(
        new ChangeListener() {
          @Override
          public void onChanged() {
            // The clear button doubles as the editor button and is shown only while the draft
            // panel reports more content than it displays.
            messageInput.setClearTextVisible(draftPanel.getHasMore());
          }
        });
    attachedView = findViewById(R.id.am_attached);
    attachedView.setShowWhenNull(true);
    sendButton = findViewById(R.id.am_btnSend);
    sendButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            sendDraft();
          }
        });
    receiversButton = findViewById(R.id.am_btnReceivers);
    receiversButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            openReceivers();
          }
        });
    noReceiverView = findViewById(R.id.am_noReceiver);
    noReceiverView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            openReceivers();
          }
        });
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // Uses the longer screen side so the limit holds in both orientations, for example 2340 on a
    // 1080 by 2340 display.
    int height = Math.max(metrics.heightPixels, metrics.widthPixels);
    itemsView.setMaxItemSize(height);
    itemsView.setSelector(new SelectorCallback(this, Objects.requireNonNull(itemsView)));
    itemsView.setItems(messageAdapter);
    // The loader is created here but refreshed only at the end, after the listeners, menu and
    // queue are in place.
    if (isMessageSource) {
      threadHolder = new MessageLoader(item);
      messageAdapter.setSource(threadHolder.getItems());
    }
    receiversList = findViewById(R.id.am_receivers);
    receiversList.setItems(identityAdapter);
    initMessageListeners();
    setupMenu();
    // With active downloads the queue is left null until attachListener creates it.
    if (!BackgroundDownloadsView.hasActiveDownloads(false)) {
      sendQueue = new SendQueue();
    }
    if (threadHolder != null) {
      threadHolder.refresh();
    }
  }

  /**
   * A non-final pause attaches a queue that has not started and flags returnPending. When
   * finishing, items are marked read only if the screen was open longer than 3000 ms, for example
   * not when it closes after 2 s; then the queue is cancelled and mailSyncLater cleared.
   */
  @Override
  protected void onPause() {
    super.onPause();
    if (sendQueue == null) {
      return;
    }
    if (!isFinishing()) {
      if (!sendQueue.isStarted()) {
        returnPending = true;
        sendQueue.attach();
      }
      return;
    }
    if (startTime > 0L && (startTime + 3000) < SystemClock.elapsedRealtime()) {
      sendQueue.ensureProgress();
    }
    sendQueue.cancel();
    ParoleSettings.instance.mailSyncLater.setValue(false);
  }

  @Override
  protected void onResume() {
    super.onResume();
    Knoten source = ObjectDomain.resolve(sourceRef);
    // A source that disappeared or became invalid while away closes the screen.
    if (source == null || !source.isValid()) {
      finish();
    }
    if (isFinishing()) {
      return;
    }
    // Restores the draft into the input, resets the unread title, builds the loader if needed and
    // refreshes attachments and identities.
    showMessage(ObjectDomain.resolve(draftRef));
    showUnreadCount(0);
    ensureThread();
    attachedView.refresh();
    identityAdapter.refresh();
    // After a returned result the batch prompt runs on the opened item and the attach step follows
    // on either outcome; both flags are cleared so the prompt runs once per result.
    if (resultReturned) {
      new BatchActionPrompter(this, pendingItem) {
        @Override
        protected void onFinished(WrappedList<Knoten> batch) {
          updateAttachListener();
        }

        @Override
        protected void onFailed(WrappedList<Knoten> batch) {
          updateAttachListener();
        }
      }.start();
    } else {
      updateAttachListener();
    }
    resultReturned = false;
    pendingItem = null;
  }

  /**
   * When finishing, the adapter is detached and typed text is written into the draft, or into a
   * new draft when non-blank text exists without one; otherwise only the identity list is emptied,
   * and onResume refills it.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (isFinishing()) {
      messageAdapter.setSource(null);
      MailConversation draft = ObjectDomain.resolve(draftRef);
      String text = messageInput.getText().toString();
      if (draft != null) {
        draft.setText(text);
      } else if (!StringUtils.isBlank(text)) {
        saveDraftText(text);
      }
    } else {
      identityAdapter.setSource(null, true, false);
    }
  }

  @Override
  protected boolean onUnreadBack() {
    // Only a positive unread count opens the unread list, taken from slot 28 of the current
    // master.
    if (unreadCount <= 0) {
      return false;
    }
    startCall(ActivityMailUnread.class, ParoleActivity.currentMaster.getSlot(28));
    return true;
  }

  /**
   * True when any tag entry of the draft has a non-blank name; for entries named "" and "x" it
   * returns true, for a null draft false.
   */
  private boolean hasAddresses(Knoten draft) {
    if (draft == null) {
      return false;
    }

    for (TagList.TagEntry item : draft.getTagList()) {
      if (!StringUtils.isBlank(item.getNameOrNull())) {
        return true;
      }
    }
    return false;
  }

  private void showMessage(MailConversation item) {
    if (item == null) {
      return;
    }
    // The first tag entry's name is used as the input text; any exception while reading it leaves
    // the text empty.
    String subject = null;
    try {
      if (item.getTagList().size() > 0) {
        subject = item.getTagList().get(0).getName();
      }
    } catch (Exception ex) {
    }
    if (subject == null) {
      subject = "";
    }
    // The text is replaced only when it differs, so an unchanged field keeps its cursor; a
    // replacement puts the cursor at the end.
    if (!StringUtils.sameText(subject, messageInput.getText().toString())) {
      messageInput.setText(subject);
      messageInput.setSelection(subject.length(), subject.length());
    }
    // Cleared after setText, because setText itself fires the watcher and would otherwise count
    // the loaded text as an edit.
    textChanged = false;
    showDraftAttachments(true);
    identityAdapter.setSource(item, true, false);
    attachedView.setKnoten(item);
    MessageView.fillFields(item.getTagList(), draftContainer, true);
  }

  /**
   * A positive count shows the unread background and a plural title with the count; zero or less
   * clears the background and shows the mail root's title, or none.
   */
  private void showUnreadCount(int count) {
    unreadCount = count;

    DialogActivity.TitleBar titleBar = getActiveTitleBar();
    if (titleBar == null) {
      return;
    }
    if (count > 0) {
      titleBar.setTitleBarBackground(R.drawable.easy_mail_zeile_background_unread);
      titleBar.setTitle(getResources().getQuantityString(R.plurals.ac_unreadMask, count, count));
    } else {
      titleBar.setTitleBackground((Drawable) null);

      Knoten head = ParoleActivity.currentMaster.operations.getMailRoot();
      titleBar.setTitle(head != null ? head.getTitle() : null);
    }
  }

  /**
   * Returns false only for a null mail; enqueueResend queues nothing for a mail without an unsent
   * message, while the toast and refreshes happen regardless.
   */
  boolean sendMessage(MailConversation mail) {
    if (mail == null) {
      return false;
    }
    sendQueue.enqueueResend(mail);
    Toast.makeText(this, R.string.mc_msg_Sent, Toast.LENGTH_SHORT).show();
    threadHolder.refresh();
    refreshMessage();
    return true;
  }

  @Override
  protected void onCallResult(ParoleActivity.CallResult result) {
    // A conversation returned from the stack becomes the draft when none exists; otherwise the
    // draft's mail children are reattached to their parent.
    if (result.target == ActivityGlobalStack.class && result.result instanceof MailConversation){
      if (ObjectDomain.isEmptyRef(draftRef)) {
        openDraftSelection((MailConversation) result.result);
      } else {
        Knoten draft = ObjectDomain.resolve(draftRef);
        if (draft != null) {
          for (Knoten item : draft.getChildren()) {
            if (item instanceof MailConversation) {
              ((MailConversation)item).attachToParent();
            }
          }
        }
      }
    }
    // An ActivityEasyKnoten result with code 345 for the current draft resets the draft.
    if (ActivityEasyKnoten.class.isAssignableFrom(result.target)
        && result.resultCode == 345
        && result.result == ObjectDomain.resolve(draftRef)) {
      resetDraft();
    }
    super.onCallResult(result);
  }

  /**
   * Does nothing when a draft exists or no current message is found. The new draft comes from
   * MailConversation.forKnoten on the current message; if the source was not a message source, the
   * draft becomes the source and a loader is started for it.
   */
  private void saveDraftText(String text) {
    if (!ObjectDomain.isEmptyRef(draftRef)) {
      return;
    }
    Knoten knoten = currentMessage();
    if (knoten == null) {
      return;
    }
    MailConversation item = MailConversation.forKnoten(knoten, true);
    draftRef = ObjectDomain.refOf(item);
    sentFlag = false;
    attachedView.setKnoten(item);
    identityAdapter.refresh();
    refreshMessage();
    if (!StringUtils.isBlank(text)) {
      item.setText(text);
    }
    if (!isMessageSource) {
      sourceRef = ObjectDomain.refOf(item);
      isMessageSource = true;
      ensureThread();
    }
  }

  /**
   * Only a MailConversation payload becomes the primary; null or any other payload clears it.
   */
  private void handleSelection(Object payload) {
    if (payload == null) {
      setPrimary((MailConversation) null);
      return;
    }
    if (payload instanceof MailConversation) {
      setPrimary((MailConversation) payload);
      return;
    }
    setPrimary((MailConversation) null);
  }

  /**
   * With rebind the attachments view is pointed at the draft, possibly null; otherwise its current
   * node is only refreshed.
   */
  private void showDraftAttachments(boolean rebind) {
    if (rebind) {
      attachedView.setKnoten(ObjectDomain.resolve(draftRef));
    } else {
      attachedView.refresh();
    }
  }

  private void openDraftSelection(MailConversation item) {
    // An existing draft is kept; only an empty draft reference adopts the given mail.
    if (!ObjectDomain.isEmptyRef(draftRef)) {
      return;
    }
    draftRef = ObjectDomain.refOf(item);
    showMessage(item);
  }

  public void setPrimary(MailConversation primary) {
    // Setting the same conversation again skips the identity refresh.
    if (ObjectDomain.refersTo(primary, primaryRef)) {
      return;
    }
    primaryRef = ObjectDomain.refOf(primary);
    identityAdapter.refresh();
  }

  private class MessageAdapter extends LazyItemAdapter<Knoten, MessageView> {

    @Override
    protected void bind(MessageView messageView, Knoten item) {
      // Items other than mail conversations and tag containers are bound with null.
      if ((item instanceof MailConversation) || (item instanceof TagContainer) ) {
        messageView.setKnoten(item);
      } else {
        messageView.setKnoten(null);
      }
    }

    @Override
    protected int getLayoutId(Knoten item) {
      return R.layout.message_view;
    }
  }

  /**
   * Filters the loaded children of the source and counts unread ones in pendingCount;
   * checkPending, taken from useOld on every reset, lets one unsent mail be adopted as the draft
   * per load.
   */
  private class MessageLoader extends MessageLoaderBase {
    private int pendingCount = 0;
    private boolean checkPending;

    public MessageLoader(Knoten knoten) {
      super(knoten);
    }

    private void countPending(MailConversation mail) {
      if (mail.isUnread()) {
        pendingCount++;
      }
    }

    /**
     * Tag containers are always listed and counted. The first unsent, writable mail found while
     * checkPending is set is hidden and, if no draft exists, adopted as the draft on the UI
     * thread. Invisible mails are dropped, and the draft itself is listed only after sentFlag is
     * set.
     */
    @Override
    protected boolean accept(Knoten item) {
      if (item instanceof TagContainer) {
        return countPendingItem((TagContainer) item);
      }
      if (!(item instanceof MailConversation)) {
        return false;
      }
      MailConversation mail = (MailConversation) item;
      countPending(mail);
      if (checkPending && mail.hasUnsentMessage()) {
        if (!mail.isReadOnly()) {
          checkPending = false;
          if (ObjectDomain.isEmptyRef(draftRef)) {
            ParoleActivity.uiHandler.post(new Runnable() {
              @Override
              public void run() {
                openDraftSelection(mail);
              }
            });
          }
          return false;
        }
      }
      if (!mail.isVisible()) {
        return false;
      }
      if (sentFlag) {
        return true;
      }
      return !ObjectDomain.refersTo(item, draftRef);
    }

    /**
     * The first completed load attaches the queue. The title count is slot 22's child count minus
     * the unread items counted here, so 10 children and 3 unread give 7; without a draft, the
     * identities then show the current message's recipients, forced.
     */
    @Override
    protected void onLoaded() {
      super.onLoaded();

      if (ActivityMessages.this.isFinishing()) {
        return;
      }
      if (!queueStarted && sendQueue != null) {
        queueStarted = true;
        sendQueue.attach();
        identityAdapter.refresh();
      }
      Knoten root = getVault().getSlot(22);
      final int count = (root == null ? 0 : root.getChildren().size()) - pendingCount;
      ParoleActivity.uiHandler.post(new Runnable() {
        @Override
        public void run() {
          showUnreadCount(count);
          if (ObjectDomain.isEmptyRef(draftRef)) {
            identityAdapter.setSource(currentMessage(), false, true);
          }
        }
      });
    }

    @Override
    protected void onReset() {
      super.onReset();
      // Counting restarts from zero on every reload so pendingCount covers only the current pass.
      checkPending = useOld;
      pendingCount = 0;
    }

    private boolean countPendingItem(TagContainer item) {
      if (item.isUnread()) {
        pendingCount++;
      }
      return true;
    }
  }

  /**
   * Backs the recipient strip with a shadow list of identities; useLead records whether lead
   * addresses or collected recipients were loaded, and sourceRef shadows the activity's field.
   */
  private class IdentityAdapter extends LazyListAdapter<MailIdentity, IdentityIcons> {

    private boolean useLead;
    private ObjectDomain.Ref<Knoten> sourceRef;
    private ArrayShadowList<MailIdentity> identities = new ArrayShadowList<>();

    public IdentityAdapter() {
      setSource(identities);
    }

    public boolean isEmpty() {
      return identities.isEmpty();
    }

    /**
     * A draft shows its lead addresses with a forced reload; otherwise the current message's
     * recipients are shown without forcing.
     */
    public void refresh() {
      MailConversation mail = ObjectDomain.resolve(draftRef);
      if (mail != null) {
        setSource(mail, true, true);
      } else {
        setSource(currentMessage(), false, false);
      }
    }

    /**
     * Returns true when the list was replaced. A different size replaces it; with equal size it is
     * replaced only if some new item is missing, so [a, b] against [b, a] keeps the list while [a,
     * c] replaces it; order is not compared.
     */
    private boolean updateIdentities(List<MailIdentity> items) {
      int count = items == null ? 0 : items.size();
      if (count != identities.size()) {
        return replaceIdentities(items);
      }
      if (count < 1) {
        return false;
      }
      for (MailIdentity item : items) {
        if (!identities.contains(item)) {
          return replaceIdentities(items);
        }
      }
      return false;
    }

    @Override
    protected MailIdentity getItem(IdentityIcons view) {
      return view.getOnlyInfo();
    }

    @Override
    protected void bind(IdentityIcons view, MailIdentity item) {
      view.setSenderInfo(ParoleActivity.currentMaster, item);
    }

    /**
     * Skips work when node and mode match, unless forced with a non-null node; a null node empties
     * the list. Mail conversations load lead addresses or recipients, tag containers their tags,
     * and other nodes add nothing.
     */
    public void setSource(Knoten knoten, boolean preferLead, boolean force) {
      if (ObjectDomain.refersTo(knoten, sourceRef)
          && preferLead == useLead
          && (!force || knoten == null)) {
        return;
      }
      sourceRef = ObjectDomain.refOf(knoten);
      useLead = preferLead;
      if (knoten == null) {
        identities.clear();
        return;
      }
      EntryList list = new EntryList(knoten.getVault());
      if (knoten instanceof MailConversation) {
        MailConversation mail = (MailConversation) knoten;
        if (preferLead) {
          list.add(mail.getLeadAddresses());
        } else {
          list.add(mail.collectRecipients());
        }
      } else if (knoten instanceof TagContainer) {
        TagContainer filter = (TagContainer) knoten;
        list.add(filter.listTags());
      }

      updateIdentities(list.build());
    }

    /**
     * Always reports a change, even when both lists hold the same items.
     */
    private boolean replaceIdentities(List<MailIdentity> newItems) {
      identities.clear();
      if (newItems != null && newItems.size() > 0) {
        identities.addAll(newItems);
      }
      return true;
    }

    @Override
    protected int getLayoutId(MailIdentity item) {
      return R.layout.activity_messages_identity;
    }
  }

  /**
   * Runs on the activity's sync loop: each pass starts a FlushTask when actions are waiting and
   * then marks pendingItems read. actions and pendingItems are each guarded by locking on the list
   * itself.
   */
  private class SendQueue extends ParoleActivity.SyncLoop {
    private ArrayList<QueuedAction> actions = new ArrayList<>();
    private ArrayList<Knoten> pendingItems = new ArrayList<>();

    @Override
    protected void doWork() {
      super.doWork();
      resetSignals();
      backgroundLoop();
    }

    private void backgroundLoop() {
      synchronized (pendingItems) {
        for (Knoten item : pendingItems) {
          if (item instanceof MailConversation) {
            MailConversation mail = (MailConversation) item;
            if (mail.isUnread()) {
              mail.setRead(true);
            }
          } else if (item instanceof TagContainer) {
            TagContainer filter = (TagContainer) item;
            if (filter.isUnread()) {
              filter.setRead(true);
            }
          }
        }
        pendingItems.clear();
      }
    }

    /**
     * Only checks for waiting actions under the lock; the FlushTask takes the same lock itself
     * when it runs.
     */
    private void resetSignals() {
      synchronized (actions) {
        if (actions.size() < 1) {
          return;
        }
      }
      new FlushTask().attach();
    }

    /**
     * Takes no lock of its own; ensureProgress calls it while holding the pendingItems lock.
     */
    public void fillPendingItems() {
      pendingItems.clear();
      if (threadHolder == null) {
        return;
      }
      pendingItems.addAll(threadHolder.getItems());
    }

    public void ensureProgress() {
      synchronized (pendingItems) {
        fillPendingItems();
        backgroundLoop();
      }
    }

    /**
     * Needs an attach target or a reply mail; without a reply mail the text must also be
     * non-blank.
     */
    public void enqueueSend(String text, Knoten draft, MailConversation replyTo) {
      if (draft == null && replyTo == null) {
        return;
      }
      if (replyTo == null && StringUtils.isBlank(text)) {
        return;
      }
      addTask(new SendAction(text, draft, replyTo));
    }

    void enqueueResend(MailConversation mail) {
      if (mail != null && mail.hasUnsentMessage()) {
        // Made read-only at once so the loader's unsent-mail check does not adopt it as a draft
        // while the resend waits.
        mail.setReadOnly(true);
        addTask(new ResendAction(mail));
      }
    }

    private abstract class QueuedAction {

      /**
       * Sends the parent chain first, recursing until a null parent, with skipPostprocess false
       * there. Each target gets insertKey when skipPostprocess is set, otherwise only targets
       * without a shared label; a failing target is logged and the loop goes on, and cancellation
       * stops it between targets.
       */
      protected void sendAll(
          MailConversation draft, Credential[] targets, boolean skipPostprocess) {
        if (draft == null) {
          return;
        }
        if (targets == null || targets.length < 1) {
          return;
        }
        if (TaskManager.isThreadCanceled()) {
          return;
        }

        sendAll(draft.findParent(), targets, false);

        for (int i = 0; i < targets.length && !TaskManager.isThreadCanceled(); i++) {
          Credential device = targets[i];
          try {
            if (skipPostprocess || !device.hasSharedLabel()) {
              draft.insertKey(device);
            }
          } catch (Exception ex) {
            Log.e("BaumTask", "send", ex);
          }
        }
      }

      abstract void execute(SyncVault device);
    }

    private class ResendAction extends QueuedAction {
      private ObjectDomain.Ref<MailConversation> mailRef;

      public ResendAction(MailConversation mail) {
        mailRef = ObjectDomain.refOf(mail);
      }

      @Override
      void execute(SyncVault baum) {
        // Skips the resend when the vault is missing or not writable, or the mail no longer
        // resolves.
        if (baum == null || !baum.isWritable()) {
          return;
        }

        MailConversation item = ObjectDomain.resolve(mailRef);
        if (item == null) {
          return;
        }
        sendAll(item, item.getLeadAddresses(), true);
      }

    }

    private class SendAction extends QueuedAction {
      private String text;
      private ObjectDomain.Ref<Knoten> draftRef;
      private ObjectDomain.Ref<MailConversation> replyToRef;

      public SendAction(String text, Knoten draft, MailConversation replyTo) {
        this.text = text;
        this.draftRef = ObjectDomain.refOf(draft);
        this.replyToRef = ObjectDomain.refOf(replyTo);
      }

      @Override
      void execute(SyncVault baum) {
        // The reply is resolved or created from the attach target and moved under it when its
        // parent differs; the text is set only when non-blank, then the reply is made read-only
        // and sent to its lead addresses.
        if (baum == null || !baum.isWritable()) {
          return;
        }

        Knoten attachTo = ObjectDomain.resolve(draftRef);
        MailConversation replyTo = ObjectDomain.resolve(replyToRef);
        if (replyTo == null && attachTo != null) {
          replyTo = MailConversation.forKnoten(attachTo, true);
        }
        if (replyTo == null) {
          return;
        }
        if (attachTo != null && replyTo.getParent() != attachTo) replyTo.moveTo(attachTo);
        if (!StringUtils.isBlank(text)) {
          replyTo.setText(text);
        }
        replyTo.setReadOnly(true);
        sendAll(replyTo, replyTo.getLeadAddresses(), true);
      }
    }

    private void addTask(QueuedAction action) {
      synchronized (actions) {
        actions.add(action);
      }
    }

    /**
     * Runs in background non-blocking mode.
     */
    private class FlushTask extends ScheduledTask {
      public FlushTask() {
        super(ExecutionMode.BackgroundNonBlocking);
      }

      /**
       * Unless cancelled, marks the loaded items read and reloads the list once the actions are
       * done.
       */
      @Override
      protected void onCleanup() {
        super.onCleanup();
        if (isCancelRequested()) {
          return;
        }
        sendQueue.ensureProgress();
        BaseListView loader = threadHolder;
        if (loader == null) {
          return;
        }
        loader.refresh();
      }

      /**
       * Executes every queued action against the host vault while holding the lock, then clears
       * the list and syncs; actions queued meanwhile wait for the lock.
       */
      @Override
      protected void doWork() {
        synchronized (actions) {
          for (QueuedAction action : actions) {
            action.execute(host);
          }
          actions.clear();
          SendQueue.this.syncNow();
        }
      }
    }
  }
}
