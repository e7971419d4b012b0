/*
 * Turns a vault (SyncVault) into a stream of hydrated handler tasks and replays those tasks on the
 * reading side. Loader walks the vault. It queues a StartupTask, then tasks for each tree link,
 * credential part, attachment, conversation stream, list, container and profile record. It commits
 * the queue once getCount() reaches 100 or 50 seconds have passed since the Loader was built. Each
 * task's onEvent rebuilds its piece, and several write further tasks only where the replication
 * session is writable. importFile runs a Loader and then a ReplaceSessionTask, syncTarget sends
 * only a ReplaceSessionTask, and publish uploads the vault's file with a ticket line ahead of it.
 */
package com.JalnoVo.Parole;

import app.hydrate.AbstractHandler;
import app.hydrate.BaseStream;
import app.hydrate.ByteArrayValue;
import app.hydrate.CachedStream;
import app.hydrate.Context2;
import app.hydrate.Context3;
import core.app.hydrate.Hydrate;
import app.hydrate.ByteTransform;
import app.hydrate.HydratorException;
import app.hydrate.HydratorFormatException;
import app.hydrate.LazyStream;
import app.hydrate.ObjectDomain;
import app.hydrate.ObjectDomain.Ref;
import app.hydrate.ObjectDomain.ReplicationBuilder;
import app.hydrate.ObjectDomain.ReplicationSession;
import app.hydrate.StreamHandler;
import app.hydrate.StringCodecs;
import app.hydrate.Timestamp;
import app.hydrate.Token;
import app.hydrate.TypedList;
import app.hydrate.WrappedList;
import core.app.index.IndexAware;
import app.index.SourceRegistry;
import app.threads.TaskManager;
import util.core.FileNames;
import java.io.File;
import java.util.AbstractList;
import java.util.UUID;

/**
 * Lists the fifteen task classes below; NoOpHook and the Record classes are not among them.
 */
@Hydrate.Subtypes({DocumentSync.StartupTask.class, DocumentSync.CompositeTask.class, 
    DocumentSync.LinkedPageTask.class, DocumentSync.ReplaceSessionTask.class, DocumentSync.ContainerTask.class,
    DocumentSync.SessionSnapshotTask.class, DocumentSync.PageStateTask.class, DocumentSync.ArchiveTask.class,
    DocumentSync.LegacyTask.class, DocumentSync.ResultTask.class, DocumentSync.ApplyRangeTask.class, DocumentSync.SetCurrentTask.class,
    DocumentSync.CloseTask.class, DocumentSync.ActiveItemTask.class, DocumentSync.ItemTask.class})
@Hydrate.Transient
public class DocumentSync
{

  // Pairs a source page with a target page and carries the pending timestamp that the target gets
  // on replay.
  public static class LinkedPageTask extends AbstractHandler implements IndexAware
  {
    @Hydrate.Field
    Ref<VaultItem> sourcePage;
    @Hydrate.RefField
    Ref<VaultItem> targetPage;
    Timestamp sink;
    
    /**
     * The linked page is marked pending with the same timestamp stored in sink, so onEvent later
     * sets that same value again on the reading side.
     */
    LinkedPageTask(VaultItem masterPage, VaultItem linkedPage)
    {
      sourcePage = ObjectDomain.refOf(masterPage);
      targetPage = ObjectDomain.refOf(linkedPage);
      sink = Timestamp.now();
      linkedPage.setPending(sink);
    }

    /**
     * Sets no field itself; every field stays at its default here.
     */
    protected LinkedPageTask(Context3 context)
    {
    }
    
    /**
     * syncTarget calls this on the committed tasks to find the page it tags with the source
     * location.
     */
    public VaultItem getPage()
    {
      return ObjectDomain.resolve(sourcePage);
    }
        
    @Override
    public void onEvent(ReplicationSession replicationSession)
    {
      // A target page that does not resolve on this side leaves the task without effect.
      VaultItem page = ObjectDomain.resolve(targetPage);
      if (page == null) return;
      page.setPending(sink);
    }

    @Override
    public void dispose(ObjectDomain domain)
    {
      // Replaces the source with the domain vault's current list and re-tags it, so a getPage call
      // after dispose returns that list.
      sourcePage = ParoleMessage.entityFromMessage(domain).getCurrentListRef();
      sourcePage.get().initTag();
    }

  }

  // The first task of a load: dispose fills it on the writing side from the vault (tokens, lists,
  // key refs, streams), create builds the vault and its lists while reading, and onEvent rebuilds
  // the vault's tokens, lists and current list.
  public static class StartupTask extends AbstractHandler
  {
    @Hydrate.Field(kind = 1)
    Ref<SyncVault> session;

    @Hydrate.Field(kind = 2)
    WrappedList<Token> tokens;

    @Hydrate.Field(kind = 3, value = 2)
    Ref<EncryptedPayload> cipherRef;
    
    @Hydrate.Field(kind = 4)
    Ref<EncryptedBlob> blobRef;

    @Hydrate.Field(kind = 5, value = 2)
    WrappedList<VaultItem> items;
    
    /**
     * Null until dispose makes a fresh draft page; Loader.load hands this back on success and
     * discards the page on failure.
     */
    @Hydrate.Field(kind = 6)
    Ref<VaultItem> rootItemRef;

    @Hydrate.Field(kind = 7)
    WrappedList<BaseStream> streams;
    
    @Hydrate.Field(kind = 9)
    WrappedList<Note> notes;

    @Hydrate.RefField(kind = 8)
    StringCodecs<MessageHandler.TextPayload> payload;
    
    /**
     * Set by create when kind 6 is read, meaning the reading side adopted the vault's current list
     * as the root item.
     */
    @Hydrate.Flag
    boolean adoptRoot;
    
    /**
     * Set by runLoad in mode 2; lets onEvent go on without an active plan instead of throwing code
     * 2.
     */
    boolean allowMissing;

    Ref<VaultItem> getRootItemRef()
    {
      return rootItemRef;
    }

    /**
     * Stores only the vault reference; the remaining fields come from dispose or from the stream.
     */
    StartupTask(SyncVault session)
    {
      this.session = session.ref();
    }

    protected StartupTask(Context3 context)
    {
    }
    
    @Override
    public void onEvent(ReplicationSession replicationSession)
    {
      SyncVault session = this.session.get();
      // The vault's token list is cleared and refilled, so it ends up holding exactly the tokens
      // the task carried.
      WrappedList<Token> currentList = session.getTokens();
      currentList.clear();
      currentList.addAll(this.tokens);     
      
      VaultItem entry = ObjectDomain.resolve(rootItemRef);
      
      // A root item that exists here and was not adopted through kind 6 is dropped from the vault
      // and from items, so the loop below does not add it back; otherwise the current list serves
      // as the entry and is re-tagged.
      if (entry != null && !adoptRoot)
      {
        session.removeList(rootItemRef);
        items.remove(rootItemRef);
      }
      else
      {
        entry = session.getCurrentList();
        entry.initTag();
      }
      
      // Every carried item becomes a vault list; the first one then becomes the current list.
      for (VaultItem item :  items)
      {
        session.addList(item);
      }
      // Reads the first item and the first token, so both lists must be non-empty here; dispose
      // puts the current list's wrapper first in items.
      VaultItem picked = items.get(0);
      picked.setOwner(currentList.get(0));
      picked.markDraft();
      // Order matters: the key refs are bound and the picked list is made current before the
      // journal starts.
      session.bindRefs(cipherRef, blobRef);
      session.setCurrentListRef(picked.ref());      
      session.startJournal();
      
      // The part below runs only on the side that writes the reply; the side that reads it returns
      // after the journal has started.
      if (!replicationSession.isWritable())
        return;
      
      // Notes are applied only when some are present: with an adopted root they become the vault
      // selection, otherwise filters on the entry chosen above.
      if (notes != null && notes.size() > 0)
      {
        if (adoptRoot)
          session.setSelection(notes);
        else
          entry.setFilters(notes);
      }

      // The writing side asks MessageHandler for an active-item plan and writes it; with no plan
      // and allowMissing false the load fails with StateException code 2.
      MessageHandler engine = MessageHandler.getInstance();
      ActiveItemTask activePlan = engine.createPlan(this);
      if (activePlan != null)
      {
        replicationSession.write(activePlan);
      }
      else if (!allowMissing)
        throw new StateException(2);
    }
    
   @Override
    public BaseStream create(ObjectDomain domain, int kind, Context2 context)
    {
      // Kind 1 builds the vault and makes it the domain root, and fails if a root already exists;
      // kind 5 builds a list; kind 6 adopts the current list of the vault that session already
      // resolves to.
      switch (kind)
      {
        case 1:
        {
          if (domain.hasRoot())
            throw new HydratorFormatException("domain has root");
          SyncVault entity = new SyncVault(domain);
          domain.setRoot(entity);
          return entity;
        }
        // These kinds have nothing built here and get null.
        case 2: return null;
        case 3:
        case 4: return null;
        case 5: return new VaultItem(domain);
        case 6:
        {
          adoptRoot = true;
          return session.get().getCurrentList();
        }
        case 7: return null;
        case 8: return null;
        case 9: return null;
      }
      // Any kind outside 1 to 9 is rejected as a format error.
      throw new HydratorFormatException("unknown kind " + kind);
    }

    // A server that the put reaches lacks the vault's local parts that the task does not carry
    // (a list's byte counter and cache, the journal): their references read empty there.
    @Override
    public boolean accepts(ObjectDomain domain, int kind, Context2 context)
    {
      return true;
    }

    @Override
    public void dispose(ObjectDomain domain)
    {
      // Runs on the writing side and fills every field that onEvent reads.
      SyncVault session = this.session.get();
      // The selection is taken as notes only while no root item exists yet; pruning can leave it
      // empty, and an empty list is dropped to null so onEvent skips it.
      if (rootItemRef == null)
        notes = session.getSelection();
      if (notes != null)
      {
        notes.prune(true);
        if (notes.size() < 1)
          notes = null;
      }
      // A fresh copy of the vault's tokens, not the vault's own list.
      tokens = new WrappedList<Token>();
      tokens.addAll(session.getTokens());
      
      WrappedList<VaultItem> entries = session.getLists();
      this.items = new WrappedList<VaultItem>();
      // The current list's wrapper goes in first, which is what onEvent's items.get(0) picks; the
      // vault's lists follow after markDirty.
      this.items.addWrapper(session.getCurrentListRef());
      this.items.addAllWrappers(entries.markDirty());
      // With no root item yet, a new draft page is made, tagged and added to the vault; this is
      // the page Loader.load discards when the load fails.
      if (rootItemRef == null)
      {
        VaultItem page = new VaultItem(domain, true);
        page.initTag();
        this.rootItemRef = page.ref();
        session.addList(page);
      }
      this.cipherRef = ObjectDomain.refOf(session.getRsaKeyPair());
      this.blobRef = ObjectDomain.refOf(session.getBlobSource());
      // Streams always hold the primary and secondary streams; the payload token (with its source
      // when it is an EncryptedBlob), the credential's parts and the root key follow only when
      // present.
      this.streams = new WrappedList<BaseStream>();
      this.streams.add(session.operations.getPrimaryStream());
      this.streams.add(session.operations.getSecondaryStream());
      if (payload != null)
      {
        Token aesToken = payload.get();
        if (aesToken instanceof EncryptedBlob)
          streams.add(((EncryptedBlob)aesToken).getSource());
        streams.add(aesToken);
      }
      Credential sharedKey = session.operations.getCredential();
      if (sharedKey != null)
      {
        streams.add(sharedKey.getKeyStore());
        streams.add(sharedKey.getKeyRecord());
        streams.add(session.operations.getStreamRef());
      }
      RootKey rootDesc = session.operations.getRootKey();
      if (rootDesc != null) streams.add(rootDesc);
    }

  }
  
  // Seals a page on both sides; the writing side then swaps it in for the current list and writes
  // the page state and the link between the two.
  public static class ReplaceSessionTask extends AbstractHandler
  {
    
    ReplaceSessionTask(Ref<VaultItem> item)
    {
      page = item;
    }
    
    protected ReplaceSessionTask(Context3 context)
    {
    }

    /**
     * Not a hydrated field; a value above 0 makes the writing side dispatch a response at that
     * depth.
     */
    int depth;
    
    @Hydrate.Field
    Ref<VaultItem> page;
    
    @Override
    public void onEvent(ReplicationSession replicationSession)
    {
      // A page that does not resolve ends the task on both sides.
      VaultItem masterItem = page.get();
      if (masterItem == null)
        return;
      // The master page is sealed on both sides; everything after the next check runs only on the
      // side that writes the reply.
      masterItem.seal();
      if (!replicationSession.isWritable())
        return;
      // The vault's current list becomes the orphan; the sealed page is pushed onto the vault and
      // the orphan is handed to MessageHandler.onAttach.
      SyncVault session = ParoleMessage.entityFromMessage(replicationSession.getDomain());
      VaultItem orphanItem = session.getCurrentList();
      session.pushRef(page);
      MessageHandler.getInstance().onAttach(orphanItem);
      masterItem.setPending(Timestamp.now());
      
      // PageStateTask is written before LinkedPageTask; the link names the orphan as source and
      // the master as target, and its constructor stamps the master pending again with its own
      // timestamp.
      replicationSession.write(new PageStateTask(orphanItem));
      replicationSession.write(new LinkedPageTask(orphanItem, masterItem));
      
      // Raises flag 16 only when the domain reports that it needs a flush.
      if (session.getDomain().needsFlush())
        session.raiseFlag((byte) 16);
      
      if (depth > 0)
        MessageHandler.getInstance().dispatchResponse(session, depth, replicationSession);

      // The room attach is written only when MessageHandler says it can run.
      MessageHandler.RoomAttach attach = new MessageHandler.RoomAttach(masterItem);
      if (MessageHandler.getInstance().canRun(attach))
      {
        replicationSession.write(attach);
      }
    }
        
  }
  
  // Carries one node reference; it builds nothing, accepts every kind and does nothing on replay.
  // visitNode queues one for each node it reaches.
  public static class ContainerTask extends AbstractHandler
  {
    
    ContainerTask(Ref<Knoten> container)
    {
      this.container = container;
    }
    
    protected ContainerTask(Context3 context)
    {
    }
    
    @Hydrate.Field(kind = 1, value = 3)
    Ref<Knoten> container;

    @Override
    public BaseStream create(ObjectDomain domain, int kind, Context2 context)
    {
      return null;
    }
    
    @Override
    public void onEvent(ReplicationSession replicationSession)
    {
    }

    @Override
    public boolean accepts(ObjectDomain domain, int kind, Context2 context)
    {
      return true;
    }

  }

  // On replay registers the carried profile record; a record that does not resolve is skipped.
  public static class ItemTask extends AbstractHandler
  {

    ItemTask(ProfileRecord item)
    {
      this.item = ObjectDomain.refOf(item);
    }
    
    protected ItemTask(Context3 context)
    {
    }
        
    @Hydrate.Field(kind = 1)
    Ref<ProfileRecord> item;
    
    @Override
    public void onEvent(ReplicationSession replicationSession)
    {
      ProfileRecord record = ObjectDomain.resolve(item);
      if (record == null)
        return;
      record.register(); 
    }

    @Override
    public BaseStream create(ObjectDomain domain, int kind, Context2 context)
    {
      return null;
    }

    @Override
    public boolean accepts(ObjectDomain domain, int kind, Context2 context)
    {
      return true;
    }

  }
  
  // Carries a reference to one stream; Loader.addStream queues one for each non-null stream it is
  // given.
  public static class ResultTask extends AbstractHandler
  {
    public ResultTask(BaseStream stream)
    {
      result = ObjectDomain.refOf(stream);
    }

    /**
     * The only task constructor here that passes its context on to AbstractHandler.
     */
    protected ResultTask(Context3 context)
    {
      super(context);
    }

    @Hydrate.Field(kind = 1)
    Ref<BaseStream> result;
  }

  
  // Captures the vault's record store entries, key store source, thread group, selection and
  // tokens; on replay it calls initDefaults on the vault.
  public static class SessionSnapshotTask extends AbstractHandler implements IndexAware
  {
    @Hydrate.Field(kind = 10, value = 2)
    Ref<SyncVault> session;

    @Hydrate.Field(kind = 3, value = 2)
    Ref<RecordStore> recordRef;      

    @Hydrate.Field(kind = 4, value = 2)
    Ref<EncryptedPayload> cipherRef;      
    
    @Hydrate.Field(kind = 5)
    Ref<MailConversation.ThreadGroup> threadRef;
    
    @Hydrate.Field(kind = 6)
    WrappedList<Note> notes;
    
    @Hydrate.Field(kind = 7, value = 2)
    WrappedList<Token> tokens;
    
    @Hydrate.Field(kind = 2, value = 2)
    WrappedList<RecordStore.RecordBinding> recordBindings;
    
    /**
     * Record bindings are read only when the record store resolves, and cipherRef is set only when
     * the vault has a credential; tokens are copied into a new list.
     */
    SessionSnapshotTask(SyncVault session)
    {
      this.session = session.ref();
      this.recordRef = session.getRecordStoreRef();
      RecordStore index = ObjectDomain.resolve(recordRef);
      if (index != null)
        recordBindings = index.getEntries();
      Credential userCred = session.operations.getCredential();
      if (userCred != null)
        cipherRef = userCred.getKeyStoreSource();
      this.threadRef = session.getThreadGroupRef();
      notes = session.getSelection();
      tokens = new WrappedList<Token>();
      tokens.addAll(session.getTokens());
    }   
    
    protected SessionSnapshotTask(Context3 context)
    {
    }

    @Override
    public BaseStream create(ObjectDomain domain, int kind, Context2 context)
    {
      // Kind 10 is the session field's kind; for it the context is released, and for every kind
      // nothing is built.
      if (kind == 10)
        context.release();
      return null;
    }
    
    @Override
    public void onEvent(ReplicationSession replicationSession)
    {
      SyncVault session = ObjectDomain.resolve(this.session);
      if (session == null) return;
      session.initDefaults();
    }
  }

  // Captures a page's entries and indexes; its replay does nothing.
  public static class PageStateTask extends AbstractHandler
  {
    @Hydrate.Field(kind = 10, value = 3)
    Ref<VaultItem> ownerPage;

    @Hydrate.Field(kind = 2)
    Ref<EncryptedPayload> cipherRef;
    
    @Hydrate.Field(kind = 3)
    Ref<EncryptedBlob> blobRef;

    @Hydrate.Field(kind = 4)
    Ref<RecoveryInfo> recoveryRef;

    @Hydrate.Field(kind = 5)
    WrappedList<Index> notes;

    @Hydrate.Field(kind = 1)
    WrappedList<VaultEntry> tags;

    /**
     * Without an encrypted key the constructor returns early, leaving blobRef, cipherRef and
     * recoveryRef null.
     */
    public PageStateTask(VaultItem page)
    {
      ownerPage = ObjectDomain.refOf(page);
      tags = page.getEntries();
      notes = page.getIndexes();
      EncryptedBlob rec = page.getEncryptedKey();
      if (rec == null) return;
      this.blobRef = ObjectDomain.refOf(rec);
      this.cipherRef = ObjectDomain.refOf(rec.getSource());
      this.recoveryRef = page.getBodyRef();
    }
    
    protected PageStateTask(Context3 context)
    {
    }

    @Override
    public void onEvent(ReplicationSession replicationSession)
    {
    }

  }

  // Ties a lazy stream to the cached stream that holds its chunk; the replay attaches the chunk
  // and releases both references.
  public static class ArchiveTask extends AbstractHandler
  {
    /**
     * streamRef and archive hold the same reference to the archive.
     */
    public ArchiveTask(LazyStream stream, CachedStream archive, boolean link)
    {
      tokenRef = stream.getTokenRef();
      this.lazyRef = ObjectDomain.refOf(stream);
      streamRef = ObjectDomain.refOf(archive);
      this.archive = streamRef;
    }

    @Override
    public BaseStream create(ObjectDomain domain, int kind, Context2 context)
    {
      // A create call for kind 1, the archive field's kind, marks the task dirty; dirty is
      // transient, so only this call sets it.
      if (kind == 1)
        dirty = true;
      return null;
    }    

    @Hydrate.RefField(kind = 2)
    Ref<CachedStream> streamRef;
    
    @Hydrate.Field(kind = 3)
    Ref<Token> tokenRef;
    
    @Hydrate.Field(kind = 4)
    Ref<LazyStream> lazyRef;
    
    @Hydrate.Field(kind = 1)
    Ref<CachedStream> archive;
    
    @Hydrate.Transient
    private boolean dirty;    
    
    protected ArchiveTask(Context3 context)
    {
    }
    @Override
    public void onEvent(ReplicationSession replicationSession)
    {
      SyncVault entity = ParoleMessage.entityFromMessage(replicationSession.getDomain());
      CachedStream cache = ObjectDomain.resolve(streamRef);
      // The chunk is attached only when the cache resolves and the lazy reference is not empty; a
      // dirty task also saves the cache reference.
      if (cache != null && !ObjectDomain.isEmptyRef(lazyRef))
      {
        cache.attachChunk(ObjectDomain.toBaseRef(lazyRef));
        if (dirty)
          streamRef.save();
      }
      // Both references are released with 1 whether or not the chunk was attached.
      if (lazyRef != null) lazyRef.release((byte) 1);
      if (streamRef != null) streamRef.release((byte) 1);
    }
  }

  // On replay runs checkAlternate.Runner with the vault's current list and the close target;
  // without a vault nothing runs.
  @Deprecated
  public static class CloseTask extends AbstractHandler
  {
    @Hydrate.RefField(kind = 1)
    Ref<CachedStream> closeTarget;
    
    protected CloseTask(Context3 context)
    {
    }

    @Override
    public BaseStream create(ObjectDomain domain, int kind, Context2 context)
    {
      return null;
    }

    @Override
    public void onEvent(ReplicationSession replicationSession)
    {
      SyncVault entity = ParoleMessage.entityFromMessage(replicationSession.getDomain());
      if (entity == null) return;
      new checkAlternate.Runner(entity.getCurrentListRef(), closeTarget, false).run();
    }
  }
  
  // Releases its context at create and its byte-array reference on replay, and does nothing else.
  @Deprecated
  public static class LegacyTask extends AbstractHandler
  {    
    @Hydrate.Field(1)
    Ref<ByteArrayValue> legacyRef;

    protected LegacyTask(Context3 context)
    {
    }

    @Override
    public BaseStream create(ObjectDomain domain, int kind, Context2 context)
    {
      context.release();
      return null;
    }

    @Override
    public void onEvent(ReplicationSession replicationSession)
    {
      if (legacyRef != null)
        legacyRef.release((byte) 1);
    }
  }

  // Resets a page to a range on both sides; the writing side then writes a room attach when
  // MessageHandler allows it.
  public static class ApplyRangeTask extends AbstractHandler
  {
    @Hydrate.RefField
    Ref<VaultItem> page;
    
    /**
     * Not hydrated fields; they are passed to reset as they stand.
     */
    long rangeStart, rangeEnd;
    
    protected ApplyRangeTask(Context3 context)
    {
    }
    
    @Override
    public void onEvent(ReplicationSession replicationSession)
    {
      VaultItem item = page.get();
      if (item == null)
        return;
      item.reset(rangeStart, rangeEnd);
      if (!replicationSession.isWritable())
        return;
      MessageHandler.RoomAttach attach = new MessageHandler.RoomAttach(item);
      if (MessageHandler.getInstance().canRun(attach))
      {
        replicationSession.write(attach);
      }

    }
    
  }
  
  // Carries the active note that StartupTask gets from MessageHandler.createPlan;
  // Loader.resolveSelection reads it through getActive.
  public static class ActiveItemTask extends AbstractHandler implements IndexAware
  {
    @Hydrate.Field(kind = 1)
    Ref<Note> activeRef;
    
    UUID identifier;
    
    protected ActiveItemTask(Context3 context)
    {
    }
    
    @Override
    public void onEvent(ReplicationSession replicationSession)
    {      
      // This runs only on the side that reads the reply; the side that writes it skips the whole
      // update.
      if (replicationSession.isWritable()) return;
      Note activeNote = ObjectDomain.resolve(activeRef);
      if (activeNote == null) return;
      SyncVault session = ParoleMessage.entityFromMessage(replicationSession.getDomain());
      // The carried identifier replaces the note's uuid only when it is not nil.
      if (!FileNames.isNil(identifier))
      {
        activeNote.setUuid(identifier);
      }
      // A flagged note goes to the hub; any other note updates the current list's filter under its
      // parent.
      if (activeNote.isFlagged())
      {
        session.sendToHub(activeNote, false);
      }
      else
      {
        VaultItem page = session.getCurrentList();
        page.updateFilter(activeNote, activeNote.getParent());
      }
    }
    
    @Override
    public BaseStream create(ObjectDomain domain, int kind, Context2 context)
    {
      // Only kind 1 builds a Note; other kinds get null.
      if (kind == 1)
        return new Note(domain);
      return null;
    }
    
    public Note getActive()
    {
      return ObjectDomain.resolve(activeRef);
    }
    
  }
  
  // Links a child node (secondary) under a parent node (primary) on replay.
  public static class CompositeTask extends AbstractHandler
  {
    @Hydrate.RefField
    Ref<Knoten> primary;
    
    @Hydrate.Field(kind = 1, value = 2)
    Ref<Knoten> secondary;
    
    CompositeTask(Ref<Knoten> primary, Ref<Knoten> secondary)
    {
      this.primary = primary;
      this.secondary = secondary;
    }
    
    @Override
    public BaseStream create(ObjectDomain domain, int kind, Context2 context)
    {
      // With an empty primary, as in the root task that runLoad queues with null, any kind asked
      // for is answered with the vault's root.
      if (ObjectDomain.isEmptyRef(primary))
        return ParoleMessage.entityFromMessage(domain).getRoot();
      return null;
    }

    protected CompositeTask(Context3 context)
    {
    }
    
    @Override
    public void onEvent(ReplicationSession replicationSession)
    {
      Knoten child = secondary.get();
      // The child is added only when a parent is named; a Credential child always gets ensureKeys,
      // and a MailConversation marks its parent modified only when a parent is named.
      boolean needsResult = !ObjectDomain.isEmptyRef(primary);
      if (needsResult)
        primary.get().addChild(child);
      if (child instanceof Credential)
        ((Credential)child).ensureKeys();
      if (child instanceof MailConversation && needsResult)
        primary.get().setModified(true);
    }
  }

  // Makes the carried list the vault's current list on replay; Loader queues one with savedRef
  // ahead of later handlers.
  public static class SetCurrentTask extends AbstractHandler
  {
    Ref<VaultItem> target;
    
    SetCurrentTask(Ref<VaultItem> p)
    {
      this.target = p;
    }
    
    @Override
    public void onEvent(ReplicationSession replicationSession)
    {
      // The base handler runs first; a domain without a vault then ends the task.
      super.onEvent(replicationSession);
      SyncVault session = ParoleMessage.entityFromMessage(replicationSession.getDomain());
      if (session == null) return;
      session.setCurrentListRef(target);
    }

    protected SetCurrentTask(Context3 context)
    {
    }
  }
  
  // A stream handler that builds nothing, accepts no kind and does nothing on replay or dispose.
  public static class NoOpHook implements StreamHandler
  {

    NoOpHook()
    {
    }
    
    protected NoOpHook(Context3 context)
    {
    }

    @Override
    public BaseStream create(ObjectDomain domain, int kind, Context2 context)
    {
      return null;
    }

    @Override
    public boolean accepts(ObjectDomain domain, int kind, Context2 context)
    {
      return false;
    }

    @Override
    public void onEvent(ReplicationSession replicationSession)
    {
    }

    @Override
    public void dispose(ObjectDomain domain)
    {
    }

  }
  
  // Walks a vault and queues the tasks that rebuild it, committing the queue in batches.
  private static class Loader extends ReplicationBuilder
  {
    /**
     * Set when the thread is canceled, when the selection check fails or when an unexpected
     * exception ends runLoad; install then drops handlers, the walks stop and importFile skips its
     * second pass.
     */
    private boolean finished;
    /**
     * importFile sets 1; in mode 1 the start page is attached and its cache and pinned flag are
     * updated, and mode 2 lets a load go on without a selection or an active plan.
     */
    int mode;
    /**
     * Set from the StartupTask's root item once the selection check passes; releaseStream and
     * updatePinned read it.
     */
    private Ref<VaultItem> startRef;
    /**
     * The current list reference taken at the start of runLoad; each SetCurrentTask carries it.
     */
    private Ref<VaultItem> savedRef;
    MessageHandler.TextPayload options;
    
    /**
     * Returns the StartupTask's root item reference on success and null otherwise.
     */
    public Ref<VaultItem> load(SyncVault session) throws CodedException
    {
      session.startJournal();
      session.getRoot().reorderChildren();
      StartupTask task = new StartupTask(session);
      if (runLoad(session, task))
      {
        return task.getRootItemRef();
      }
      // A load that failed drops the page that its StartupTask began (dispose added it).
      if (task.getRootItemRef() != null)
        session.discard(task.getRootItemRef());
      return null;
    }
    
    /**
     * Set once when the Loader is built, so the 50-second bound in shouldStop covers the whole
     * load, not each batch.
     */
    private final long started = System.currentTimeMillis();

    /** Sends the queued handlers; a failed exchange ends the load with code 3. */
    private void send() throws CodedException
    {
      try
      {
        commit();
      }
      catch (HydratorException e)
      {
        throw new CodedException(3);
      }
    }

    public Loader(ObjectDomain domain, ByteTransform out)
    {
      super(domain, out);
    }
    
    /**
     * Queues one handler and commits when shouldStop says so.
     */
    private void install(StreamHandler handler)
    {
      if (finished) return;
      // A canceled thread finishes the load; this handler is dropped and every later install
      // returns at once.
      if (TaskManager.isThreadCanceled())
      {
        finished = true;
        return;
      }
      // When the builder already holds handlers, a SetCurrentTask for savedRef goes in ahead of
      // the new one.
      if (!this.isEmpty() && getCount() > 0)
      {
        super.add(new SetCurrentTask(savedRef));        
      }
      super.add(handler);
      if (shouldStop())
        commit();
    }
    
    /**
     * For a MailConversation, queues each message's connection together with its lazy streams and,
     * where needed, its codec token.
     */
    private void visitConversations(Knoten node)
    {      
      if (node instanceof MailConversation)
      {
        MailConversation conv = (MailConversation)node;
        AbstractList<ReportChannel> messages = conv.getMessageList();
        if (messages == null) return;
        for (ReportChannel report : messages)
        {   
          Connection connection = report.getPrimaryEntry();
          if (connection == null) continue;
          connection.refresh();
          report.resolveLinks();
          Credential receivedKey = report.getMainEntry();
          BaseStream signature = report.getAltEntry();
          // The codec counts as embedded when the key or the signature is missing, or when the key
          // has a shared label; for example a key with no shared label plus a signature means no
          // codec is queued.
          boolean embedded = receivedKey == null || signature == null;
          if (receivedKey != null && receivedKey.hasSharedLabel())
            embedded = true;
          WrappedList<LazyStream> lazies = connection.getStreams();
          if (lazies != null)
          {
            for (LazyStream stream : lazies)
            {
              addLazy(stream);
            }
          }
          StringCodecs<ItemData> payloadHandle = connection.getEntries();
          if (payloadHandle != null)
          {
            Token codec = payloadHandle.getToken();
            // With no token, a non-empty handle only touches the conversation.
            if (codec == null)
            {
              if (!payloadHandle.isEmpty())
                conv.touch();
            }
            else
            {
              if (embedded)
                addStream(codec);
            }
          }
          // The signature and key are released after they were read, and the connection is queued
          // last, after its lazies and codec.
          if (signature != null)
            signature.release((byte) 1);
          if (receivedKey != null)
            receivedKey.close();
          addStream(connection);          
        }
      }
    }
    
    /**
     * For a Credential, queues its key store, key record, custom fields, extras, secret keys and
     * hint record; addStream skips null parts.
     */
    private void visitCredentials(Knoten node)
    {
      if (node instanceof Credential)
      {
        Credential c = (Credential)node;
        addStream(c.getKeyStore());
        addStream(c.getKeyRecord());
        WrappedList<CustomField> customFields = c.getCustomFieldsSource();

        if (customFields != null)
        {
          for (CustomField field : customFields)
          {
            addStream(field);
          }
        }
        WrappedList<StoredAccount> extraEntries = c.getExtrasEntries();
        if (extraEntries != null)
        {
          for (StoredAccount entry : extraEntries)
          {
            addStream(entry);
          }
          // The extras stream is queued only when the extras entries list is not null.
          addStream(c.getExtras());
        }
        WrappedList<PgpPrivateKey> secretKeys = c.getSecretEntriesSource();
        if (secretKeys != null)
        {
          for (PgpPrivateKey secret : secretKeys)
            addStream(secret);
        }
        addStream(c.getHintRecord());
      }
    }
    
    private void visitProfiles(Knoten node)
    {
      if (node == null) return;
      if (node.getProfileRecords().size() < 1) return;
      // Copies the records to an array before installing; in mode 2 records that already have a
      // profile are skipped.
      ProfileRecord[] records = node.getProfileRecords().toArray();
      for (ProfileRecord item : records)
      {
        if (item == null) continue;
        VaultItem target = item.getProfile();
        if (mode == 2 && target != null) continue;
        install(new ItemTask(item));
      }
    }
    
    /**
     * Depth-first: for each child its credential parts come first, then the link to its parent,
     * its attachments and its subtree, and then the child is closed.
     */
    private void visitTree(Knoten node)
    {
      if (node == null || finished) return;
      Ref<Knoten> draft = node.ref();
      node.reorderChildren();
      for (Knoten child : node.getChildren())
      {
        visitCredentials(child);
        install(new CompositeTask(draft, BaseStream.toRef(child)));
        addAttachments(child);
        visitTree(child);
        child.close();
        if (finished) return;
      }
    }
    
    private void updatePinned()
    {
      // Only mode 1 changes the pin: the start page is pinned exactly when its cache is not empty
      // after the load.
      VaultItem item = ObjectDomain.resolve(startRef);
      if (item == null) return;
      if (mode == 1)
      {
        item.setPinned(
          !item.getCache().isEmpty() 
        );
      }     
    }
      
    /**
     * True after 50 seconds since the Loader was built, or once getCount() reaches 100; for
     * example 99 queued within the time gives false and 100 gives true.
     */
    private boolean shouldStop()
    {
      if (System.currentTimeMillis() - started >= 50L * 1000L)
        return true;
      if (getCount() < 100L)
        return false;
      return true;
    }
    
    private void addStream(BaseStream stream)
    {
      if (stream == null) return;
      install(new ResultTask(stream));
    }
    
    private void addLazy(LazyStream lazy)
    {
      if (lazy == null) return;
      CachedStream resolve = ObjectDomain.resolve(lazy.getChunkRef());
      // denseStorage is true when the lazy stream refers to the first chunk the cache hands out;
      // only then does the cache go to releaseStream.
      boolean denseStorage = resolve != null ? ObjectDomain.refersTo(lazy, resolve.takeFirstChunk()) : false;
      if (denseStorage) releaseStream(resolve);     
      // The token layers are queued before the ArchiveTask that ties the lazy stream to its cache.
      visitLazy(lazy);
      install(new ArchiveTask(lazy, resolve, denseStorage));
    }

    private void releaseStream(CachedStream inner)
    {    
      if (inner == null) return;
      if (mode == 1)
      {
        // In mode 1 the cache is added to the start page's cache, which updatePinned later checks.
        VaultItem item = startRef.get();
        item.getCache().addRef(ObjectDomain.refOf(inner));
      }
    }
    
    private void addAttachments(Knoten node)
    {
      TypedList<Knoten.References> atts = node.getReferences();
      if (atts == null) return;
      for (int i = 0; i < atts.size(); i++)
      {
        BaseStream att = atts.get(i).getStream();
        addStream(att);
      }
    }
        
    
    /**
     * Decides whether the load goes on. For example, in mode 1 with no active note, no filter on
     * the page and a selected note whose reminder time is 0, it returns false; the same case in
     * mode 2 returns true.
     */
    private boolean resolveSelection(SyncVault session, ActiveItemTask activePlan, VaultItem startRef)
    {
      if (activePlan != null)
      {
        Note activeNote = activePlan.getActive();
        if (activeNote != null)
        {            
          // An unflagged active note becomes a filter on the page; a reminder time above 0 is
          // enough to go on.
          if (!activeNote.isFlagged() && startRef != null)
            startRef.addFilter(activeNote);
          if (activeNote.getReminderTime() > 0)
            return true;        
        }            
      }
      if (startRef != null)
      {
        Note activeNote = startRef.findFilter();
        if (activeNote != null)
          return true;
      }
      if (session == null) return false;
      Note activeNote = session.findSelectedNote();
      if (activeNote == null) return false;
      if (activeNote.getReminderTime() > 0)
        return true;
      return mode == 2;    
    }
    
    private void visitLists(SyncVault session)
    {
      for (VaultItem page : session.getLists())
      {
        install(new PageStateTask(page));
      }
      install(new PageStateTask(session.getCurrentList()));
    }

    /**
     * Queues the StartupTask, checks the selection, then queues the whole vault and sends it.
     */
    private boolean runLoad(SyncVault session, StartupTask task) throws CodedException
    {
      SyncVault.debugLog.log(4);
      session.prepareSync();
      session.refreshPending();
      session.startJournal();      
      Knoten root = session.getRoot();
      // allowMissing is set before openTransfer because it is passed in.
      if (mode == 2) task.allowMissing = true;
      task.payload = MessageHandler.getInstance().openTransfer(session, options, task.allowMissing);
      SyncVault.debugLog.log(5);
      savedRef = session.getCurrentListRef();
      try
      {
        // The page is resolved before the task is queued; it is resolved again after the commit
        // only when it was missing and allowMissing is set, so a root item made since then can
        // pass the check.
        VaultItem item = ObjectDomain.resolve(task.rootItemRef);
        install(task);
        if (!resolveSelection(session, (ActiveItemTask)commitFor(ActiveItemTask.class), 
            item == null && task.allowMissing ? ObjectDomain.resolve(task.rootItemRef) : item))
        {
          // A failed selection finishes the load; load then discards the root item.
          finished = true;
          return false;
        }
        startRef = task.rootItemRef;
        if (mode == 1)
        {
          session.attachList(ObjectDomain.resolve(startRef));
        }
        
        // The order is fixed: the root link with a null parent, the root's attachments, the tree,
        // the lists, the snapshot, the node walk and then the final send.
        CompositeTask rootTask = new CompositeTask(null, session.getRootRef());
        install(rootTask);
        addAttachments(root);
        visitTree(root);
        visitLists(session);
        install(new SessionSnapshotTask(session));
        visitNode(session.getRoot());
        send();
        
        updatePinned();

        return true;
      }
      catch (CodedException serializerError)
      {
        throw serializerError;
      }
      catch (Exception serializerError)
      {
        finished = true;
        TaskManager.postUnhandledError(serializerError);
      }
      return false;
    }
    
    /**
     * Queues each layer of a TokenGroup token; any other token adds nothing.
     */
    private void visitLazy(LazyStream lazy)
    {
      if (lazy == null) return;
      Token codec = lazy.getToken();
      if (!(codec instanceof TokenGroup))
        return;
      WrappedList<Token> layers = ((TokenGroup)codec).getTokens();
      if (layers == null) return;
      for (Token layer : layers)
      {
        addStream(layer);
      }
    }
    
    /**
     * For each node: prepare it, queue its conversations, a ContainerTask and its profile records,
     * then recurse into its children, closing each one; a finished load stops the walk.
     */
    private void visitNode(Knoten node)
    {
      if (node == null || finished)
        return;
      node.prepare();
      visitConversations(node);
      install(new ContainerTask(ObjectDomain.refOf(node)));
      visitProfiles(node);
      for (Knoten child : node.getChildren())
      {
        visitNode(child);
        child.close();
        if (finished) return;
      }
    }

   
  }  
  
  // Loads the vault into a source at the given target in mode 1, then sends a ReplaceSessionTask;
  // returns whether both passes succeeded.
  public static boolean importFile(SyncVault session, SourceRegistry.Source target, MessageHandler.TextPayload options) throws CodedException
  {
    String path = session.getDomain().getStore().getPath();
    Knoten root = session.getCurrent();
    if (root != null)
      root.detach();

    // The display name is the last part of the vault file's path.
    String displayName = new File(path).getName();
    SyncVault.debugLog.log(6);
    boolean loaded = false;
    Ref<VaultItem> startPage = null;
    ByteTransform out = target.openSourceAt(session.getOrCreateUuid(), displayName);
    // The output goes through the current list's attachment.
    out = session.getCurrentList().getAttachment().wrap(out);
    Loader importer = new Loader(session.getDomain(), out);
    importer.mode = 1;
    importer.options = options;
    try
    {
      startPage = importer.load(session);
    }
    catch (CodedException ce)
    {
      // Code 2 discards the vault's pending state and rethrows, code 3 is posted and rethrown, and
      // any other code is posted and the import goes on with no start page.
      switch (ce.code)
      {
        case 2:
          session.discard(null);
          throw ce;
        case 3:
          TaskManager.postUnhandledError(ce);
          throw ce;
        default:
          TaskManager.postUnhandledError(ce);
      }
    }
    catch (Exception e)
    {
      TaskManager.postUnhandledError(e);
    }
    // The second pass runs only when the load returned a page and did not finish early; it writes
    // to the same output.
    if (startPage != null && !importer.finished)
    {
      try
      {
        ReplicationBuilder rebuilder = new ReplicationBuilder(session.getDomain(), out);
        rebuilder.add(new ReplaceSessionTask(session.getCurrentListRef()));
        rebuilder.commit();
        // The start page gets the target's location only after the replacement commits.
        startPage.get().setTag(target.getLocation());
        loaded = true;
      }
      catch (Exception assertionFailure)
      {
        TaskManager.postUnhandledError(assertionFailure);
        loaded = false;
      }
    }
    // Any failure with a start page discards that page and clears the selection.
    if (!loaded)
    {
      if (startPage != null)
      {
        session.discard(startPage);
        session.clearSelection();
      }
    }
    // Both notifications run whatever the outcome.
    session.notifyStateChanged();
    session.notifyChanged();
    return loaded;
  }

  // Sends only a ReplaceSessionTask for the current list, then tags the linked page with the
  // source location.
  public static void syncTarget(ParoleMessage r, SourceRegistry.Source origin)
  {
    SyncVault session = ParoleMessage.entityFromMessage(r);
    VaultItem page = session.getCurrentList();
    page.initTag();
    ByteTransform out = origin.openSource(session.getOrCreateUuid());
    ReplicationBuilder importer = new ReplicationBuilder(r, out);
    importer.add(new ReplaceSessionTask(session.getCurrentListRef()));
    Object[] stack = importer.commit();
    // A null commit result leaves every page untagged.
    if (stack == null) return;
    for (int i = 0; i < stack.length; i++)
    {
      // Only the first LinkedPageTask whose page resolves and differs from the current list is
      // tagged; the loop stops there.
      if (stack[i] instanceof LinkedPageTask)
      {
        VaultItem current = ((LinkedPageTask)stack[i]).getPage();
        if (current != null && current != page)
        {
          current.setTag(origin.getLocation());
          break;
        }
      }
    }    
  }
  
  /**
   * Publishes a vault on a server: a ticket must pay for it (else code 2), the vault gets its
   * syncing list for the server and the server a copy of its file. False when it syncs there
   * already or the server took no copy.
   */
  public static boolean publish(SyncVault vault, SourceRegistry.Source server, MessageHandler.Ticket ticket) throws CodedException
  {
    // Null arguments return false before the ticket is checked, so they never raise code 2.
    if (vault == null || server == null)
      return false;
    if (ticket == null || ticket.isEmpty())
      throw new CodedException(2);
    String name = server.getLocation();
    // A list already named for this server ends the call with nothing changed.
    if (vault.findListByName(name) != null)
      return false;
    // The current list is the one the syncs name (their control messages carry it); its flags stay
    VaultItem list = vault.getCurrentList();
    list.serverName = name;
    list.setTag(name);
    vault.addList(list);
    // and the server's list beside it, as a put makes it (StartupTask.dispose,
    // importFile): a draft sealed by its tag, which the file is rebuilt from; the syncs run through
    // the current list, not through it
    VaultItem served = new VaultItem(vault.getDomain(), true);
    served.initTag();
    served.setName(name);
    // The served list has syncing turned off.
    served.getSyncInfo().setSyncEnabled(false);
    vault.addList(served);
    served.setTag(name);
    // The server starts with a copy of the vault's file, the vault, its lists and their parts known
    // there by id; the syncs then keep the two in step.
    for (BaseStream part : new BaseStream[] { list, list.getCache(), list.getAttachment(), list.getOwner(), served, vault.getRoot() })
      if (part != null)
        part.getOrCreateUuid();
    // Ids are given to the whole tree before the vault's own id is read.
    identify(vault.getRoot());
    UUID id = vault.getOrCreateUuid();
    boolean copied = false;
    // published before the copy is taken, so that the server's copy (a rebuilt file) reads published
    vault.operations.setPublished(true);
    try
    {
      vault.getDomain().flush();
      String path = vault.getDomain().getStore().getPath();
      ByteTransform create = server.openSourceAt(id, new File(path).getName());
      // the ticket goes with the copy, on a line ahead of it ("=" and a token's text, or "#" and a
      // ticket number); a server that it does not pay answers code 2
      byte[] line = ((ticket.text != null ? "=" + ticket.text : "#" + ticket.code) + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8);
      byte[] file = java.nio.file.Files.readAllBytes(new File(path).toPath());
      // The body is the line followed by the file: with a 3-byte line and a 100-byte file, the
      // file starts at offset 3 in a 103-byte body.
      byte[] body = java.util.Arrays.copyOf(line, line.length + file.length);
      System.arraycopy(file, 0, body, line.length, file.length);
      // The copy counts only when the server's source opened and processing it returned a non-null
      // result.
      copied = (create != null) && (create.process(body) != null);
    }
    catch (java.io.IOException e)
    {
      // A read error is posted; copied stays false, so the undo below runs.
      TaskManager.postUnhandledError(e);
    }
    finally
    {
      // a refused copy leaves the vault unpublished
      if (!copied)
      {
        // The undo also runs before any unchecked exception propagates.
        vault.removeList(ObjectDomain.refOf(list));
        vault.removeList(ObjectDomain.refOf(served));
        list.serverName = null;
        list.setTag(null);
        vault.operations.setPublished(false);
      }
    }
    return copied;
  }

  /** Gives node and the nodes below it the ids by which the syncs name them to the server's copy. */
  private static void identify(Knoten node)
  {
    if (node == null)
      return;
    node.getOrCreateUuid();
    for (Knoten child : node.getChildren())
      identify(child);
  }

  // Returns false when no list has the id; otherwise sets the tag and then the name.
  public static boolean updateEntry(SyncVault session, UUID uuid, String newTag, String newName)
  {
    VaultItem page = session.findListById(uuid);
    if (page == null) return false;
    page.setTag(newTag);
    page.setName(newName);
    return true;
  }

  /** A record type of the vault format that ParoleMessage registers under number 4. */
  public static class Record4 extends BaseStream {
    protected Record4(Context3 context) {
      super(context, true);
    }
  }

  /** A record type of the vault format that ParoleMessage registers under number 5. */
  public static class Record5 extends BaseStream {
    protected Record5(Context3 context) {
      super(context, true);
    }
  }

  /** A record type of the vault format that ParoleMessage registers under number 6. */
  public static class Record6 extends BaseStream {
    protected Record6(Context3 context) {
      super(context, true);
    }
  }

  /** A record type of the vault format that ParoleMessage registers under number 10. */
  public static class Record10 extends BaseStream {
    protected Record10(Context3 context) {
      super(context, true);
    }
  }

  /** A record type of the vault format that ParoleMessage registers under number 12. */
  public static class Record12 extends BaseStream {
    protected Record12(Context3 context) {
      super(context, true);
    }
  }

  /** A record type of the vault format that ParoleMessage registers under number 24. */
  public static class Record24 extends BaseStream {
    protected Record24(Context3 context) {
      super(context, true);
    }
  }

  /** A record type of the vault format that ParoleMessage registers under number 26. */
  public static class Record26 extends BaseStream {
    protected Record26(Context3 context) {
      super(context, true);
    }
  }

  /** A record type of the vault format that ParoleMessage registers under number 42. */
  public static class Record42 extends BaseStream {
    protected Record42(Context3 context) {
      super(context, true);
    }
  }

  /** A record type of the vault format that ParoleMessage registers under number 48. */
  public static class Record48 extends BaseStream {
    protected Record48(Context3 context) {
      super(context, true);
    }
  }

  /** A record type of the vault format that ParoleMessage registers under number 88. */
  public static class Record88 extends BaseStream {
    protected Record88(Context3 context) {
      super(context, true);
    }
  }

  /** A record type of the vault format that ParoleMessage registers under number 111. */
  public static class Record111 extends BaseStream {
    protected Record111(Context3 context) {
      super(context, true);
    }
  }

  /** A record type of the vault format that ParoleMessage registers under number 112. */
  public static class Record112 extends BaseStream {
    protected Record112(Context3 context) {
      super(context, true);
    }
  }

  /** A record type of the vault format that ParoleMessage registers under number 145. */
  public static class Record145 extends BaseStream {
    protected Record145(Context3 context) {
      super(context, true);
    }
  }

  /** A record type of the vault format that ParoleMessage registers under number 146. */
  public static class Record146 extends BaseStream {
    protected Record146(Context3 context) {
      super(context, true);
    }
  }

  /** A record type of the vault format that ParoleMessage registers under number 147. */
  public static class Record147 extends BaseStream {
    protected Record147(Context3 context) {
      super(context, true);
    }
  }

  /** A record type of the vault format that ParoleMessage registers under number 199. */
  public static class Record199 extends BaseStream {
    protected Record199(Context3 context) {
      super(context, true);
    }
  }
}
