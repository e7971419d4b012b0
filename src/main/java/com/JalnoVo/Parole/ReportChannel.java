/*
 * Keeps up to three encrypted reports for a connection (own, remote and pending), plus references
 * to a primary connection and to a main and an alt credential. getState derives an Outcome from
 * the reports and caches it in cachedState; methods that install a new report clear the cache so
 * the next call recomputes it. Flags live in a local field and in the own report, and getFlags
 * prefers the values in the reports. setFlags and commitPending write into a stored report and
 * restore the old value when the replace fails or throws.
 */
package com.JalnoVo.Parole;

import android.util.Log;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.Persist;
import app.hydrate.StringCodecs;
import app.hydrate.Timestamp;
import common.base.hydrate.HydrateAnnotations;
import util.core.FileNames;

import java.util.UUID;

// Holds the own, remote and pending reports of a connection together with its links.
@Persist.Holder( ReportChannel.Report.class)
public class ReportChannel
{

public static class Outcome
{
  public final byte code;
  public final Timestamp value;

  Outcome( byte Code, byte Mode, Timestamp Value)
  {
    code = Code;
    value = Value;
    }

  Outcome( byte Code, Timestamp Value)
  {
    value = Value;
    code = Code;
    }
  }

public static class Report
{
  String title;

  int flagBits;

  UUID senderId,
    groupId,
    ownerId,
    recipientId,
    peerId;

  byte[] payload;

  Timestamp initialKey,
    localKey,
    sharedKey,
    finalKey,
    activeKey;

  byte kind,
    mode;

  /**
   * Every key starts as Timestamp.ZERO, which is the value the "unset" checks look for.
   */
  public Report() { initialKey = localKey = finalKey = sharedKey = activeKey = Timestamp.ZERO; }

  /**
   * True only when every bit of the mask is set: with flagBits 5, a mask of 4 matches and a mask
   * of 6 does not.
   */
  public boolean hasFlag( int bit) { return (flagBits & bit) == bit; }

  public Timestamp getSharedKey() { return sharedKey;  }

  public Timestamp getActiveKey() { return activeKey; }

  public Timestamp getRemoteKey() { return finalKey; }

  public UUID getPeerId() { return peerId; }

  public UUID getOwnerId() { return ownerId;  }

  public Timestamp getInitialKey() { return initialKey; }

  public byte getKind() { return kind; }

  public boolean isRetryable() { return kind == 2 || kind == 4; }

  public Timestamp getLocalKey() { return localKey; }

  /**
   * Copies every field except title, and the payload array is shared rather than duplicated. With
   * a null source, the keys stay null instead of ZERO.
   */
  public Report( Report source)
  {
    if( source == null) return;
    senderId = source.senderId;
    recipientId = source.recipientId;
    ownerId = source.ownerId;
    peerId = source.peerId;
    groupId = source.groupId;
    flagBits = source.flagBits;
    payload = source.payload;
    initialKey = source.initialKey;
    sharedKey = source.sharedKey;
    localKey = source.localKey;
    finalKey = source.finalKey;
    activeKey = source.activeKey;
    kind = source.kind;
    mode = source.mode;
    }

  /**
   * Leaves every field at its Java default, so the keys are null rather than ZERO.
   */
  public Report( Context3 context) { }
  }

@Persist.Transient
private Outcome cachedState;

@Persist.Depth(3) StringCodecs<Report> pendingReport;

@Persist.Depth(3) StringCodecs<Report> ownReport;

@Persist.Depth(3) StringCodecs<Report> remoteReport;

@Persist.Group({ @Persist.Version, @Persist.Version(3)}) @HydrateAnnotations.Hold
ObjectDomain.Ref<Connection> primaryLink;

@Persist.Group({ @Persist.Version, @Persist.Version(3)}) ObjectDomain.Ref<Credential> mainLink;

@Persist.Group({ @Persist.Version, @Persist.Version(3)}) ObjectDomain.Ref<Credential> altLink;

@Persist.Depth(3) int flags;

ReportChannel( Connection other)
  {
  // With a null connection, all three links stay null.
  if( other == null) return;
  primaryLink = ObjectDomain.refOf( other);
  mainLink = other.getMainRef();
  altLink = other.getAltRef();
  }

/**
 * Priority is pending, then remote, then own. A pending report gives code 5 with finalKey while
 * activeKey is ZERO, and code 6 with activeKey once it is set. A remote report gives its own kind,
 * with sharedKey while localKey is ZERO and with localKey after that. An own report gives code 1
 * with initialKey. With no live report the result is null.
 */
private Outcome computeState()
  {
  if( pendingReport != null && !pendingReport.isReleased())
    {
    Report d = pendingReport.get();
    return Timestamp.ZERO.matches( d.activeKey) ? new Outcome( (byte) 5, d.finalKey)
      : new Outcome( (byte) 6, d.activeKey);
    }

  if( remoteReport != null && !remoteReport.isReleased())
    {
    Report d = remoteReport.get();
    return Timestamp.ZERO.matches( d.localKey) ? new Outcome( d.kind, d.mode, d.sharedKey)
      : new Outcome( d.kind, d.localKey);
    }

  if( ownReport != null && !ownReport.isReleased())
    {
    Report d = ownReport.get();
    return new Outcome( (byte) 1, d.initialKey);
    }

  return null;
  }

/**
 * True when the alt link points at the store credential and the alt and main links differ.
 */
public boolean isUpgradeReady()
  {
  Credential current = getStoreEntry();
  if( current == null) return false;
  if( !ObjectDomain.refersTo( current, altLink)) return false;
  return !ObjectDomain.sameRef( altLink, mainLink);
  }

public boolean linksMatch() { return ObjectDomain.sameRef( altLink, mainLink); }

void closeEntry()
  {
  Connection k = getPrimaryEntry();
  if( k != null) k.close();
  }

void clearReports()
  {
  closePrimary();
  ownReport = null;
  cachedState = null;
  }

boolean closePrimary()
  {
  Connection k = getPrimaryEntry();
  // When nothing resolves, the link is kept and the call reports false.
  if( k == null) return false;
  k.close();
  primaryLink = null;
  return true;
  }

/**
 * Activates the pending report only once: if its activeKey is already set, nothing changes and the
 * call returns false.
 */
boolean commitPending()
  {
  if( pendingReport == null || pendingReport.isReleased()) return false;

  Report d = pendingReport.tryGet();
  if( d == null) return false;

  if( !Timestamp.isNullOrZero( d.activeKey)) return false;

  // The new stamp is written into the report before replace. If replace fails, the previous
  // stamp is restored.
  Timestamp oldKey = d.activeKey;
  d.activeKey = Timestamp.now();

  boolean r;
  try
    {
    r = pendingReport.replace( d);
    }
  catch( Exception ex)
    {
    d.activeKey = oldKey;
    return false;
    }
  if( !r)
    {
    d.activeKey = oldKey;
    return false;
    }
  cachedState = null;
  return true;
  }

/**
 * This only clears when no remote report exists and an own report does.
 */
boolean cancelReports()
  {
  if( !isRemoteEmpty()) return false;
  if( !hasReports()) return false;
  ownReport = null;
  closePrimary();
  cachedState = null;
  return true;
  }

/**
 * The pending report is not counted.
 */
public boolean hasReports() { return !StringCodecs.isEmpty( ownReport) || !StringCodecs.isEmpty( remoteReport); }

public boolean isOwnOnly() { return !StringCodecs.isEmpty( ownReport) && StringCodecs.isEmpty( remoteReport); }

/**
 * The remote report's recipient wins. If it is missing or unreadable, the own report's recipient
 * is used, and NIL when neither exists.
 */
public UUID getPrimaryId()
  {
  Report d = dataOf( remoteReport);
  if( d != null) return d.recipientId;
  d = dataOf( ownReport);
  return d == null ? FileNames.NIL : d.recipientId;
  }

public ObjectDomain.Ref<Connection> getPrimaryLink() { return primaryLink; }

public Timestamp getRemoteKey()
  {
  StringCodecs<Report> f = remoteReport;
  if( f == null) return null;
  return f.get().sharedKey;
  }

/**
 * A null result is not cached, so while there are no reports every call runs computeState again.
 * An exception leaves the previous value, which is null at that point.
 */
public Outcome getState()
  {
  if( cachedState != null) return cachedState;
  try
    {
    cachedState = computeState();
    }
  catch( Exception e)
    {
    // the state stays unknown until the next call
    }
  return cachedState;
  }

public Credential getMainEntry() { return ObjectDomain.resolve( mainLink); }

public ObjectDomain.Ref<Credential> getMainLink() { return mainLink; }

public StringCodecs<Report> getPendingReport() { return pendingReport; }

public StringCodecs<Report> getOwnReport() { return ownReport; }

public StringCodecs<Report> getRemoteReport() { return remoteReport; }

public Report getOwnData() { return dataOf( ownReport); }

public Report getRemoteData() { return dataOf( remoteReport); }

public UUID getOwnId()
  {
  if( ownReport == null || ownReport.isReleased()) return FileNames.NIL;
  return ownReport.get().senderId;
  }

public Credential getAltEntry() { return ObjectDomain.resolve( altLink); }

public ObjectDomain.Ref<Credential> getAltLink() { return altLink; }

public UUID getRemoteId()
  {
  if( remoteReport == null || remoteReport.isReleased()) return FileNames.NIL;
  return remoteReport.get().senderId;
  }

public Timestamp getPendingKey()
  {
  return pendingReport == null || pendingReport.isReleased() ? null
    : pendingReport.get().activeKey;
  }

public boolean isMainReady()
  {
  Credential c = ObjectDomain.resolve( mainLink);
  return c == null ? false : c.hasSharedLabel();
  }

/**
 * Returns true when the remote report is empty.
 */
public boolean isRemoteEmpty() { return StringCodecs.isEmpty( remoteReport); }

public boolean isLinkedToStore()
  {
  Credential current = getStoreEntry();
  if( current == null) return false;
  if( ObjectDomain.refersTo( current, getAltLink())) return true;
  return ObjectDomain.refersTo( current, getMainLink());
  }

private Report dataOf( StringCodecs<Report> f) { return f == null ? null : f.tryGet(); }

/**
 * The candidate wins when the current report is missing or released. Otherwise activeKey decides
 * first: if the current report is activated, only an earlier-activated candidate wins, and an
 * unactivated current loses to any activated candidate. After that, finalKey decides: a current
 * report without one loses to a candidate that has one, and otherwise the earlier stamp wins, e.g.
 * a current at 10:00 loses to a candidate at 09:00.
 */
private boolean isBetterReport( StringCodecs<Report> candidate)
  {
  if( candidate == null || candidate.isReleased()) return false;
  if( pendingReport == null || pendingReport.isReleased()) return true;

  Report current = pendingReport.get();
  Report other = candidate.get();

  if( !Timestamp.isNullOrZero( current.activeKey))
    return !Timestamp.isNullOrZero( other.activeKey) && other.activeKey.isBefore( current.activeKey);

  if( !Timestamp.isNullOrZero( other.activeKey)) return true;

  if( Timestamp.isNullOrZero( current.finalKey))
    return !Timestamp.isNullOrZero( other.finalKey);

  if( Timestamp.isNullOrZero( other.finalKey)) return false;

  return other.finalKey.isBefore( current.finalKey);
  }

/**
 * Runs only while at least one link is empty. Empty links are filled from the remote report's
 * ownerId (alt) and peerId (main), looked up in the remote report's owning domain. Returns whether
 * any link was filled.
 */
public boolean resolveLinks()
  {
  if( !ObjectDomain.isEmptyRef( altLink) && !ObjectDomain.isEmptyRef( mainLink)) return false;

  Report d = getRemoteData();
  if( d == null) return false;

  if( remoteReport.owner() == null) return false;

  boolean ch = false;

  if( ObjectDomain.isEmptyRef( altLink))
    {
    BaseStream b = findEntry( d.ownerId);
    if( b != null)
      {
      altLink = b.ref();
      ch = true;
      }
    }

  if( ObjectDomain.isEmptyRef( mainLink))
    {
    BaseStream b = findEntry( d.peerId);
    if( b != null)
      {
      mainLink = b.ref();
      ch = true;
      }
    }

  return ch;
  }

public Connection getPrimaryEntry() { return ObjectDomain.resolve( primaryLink); }

/**
 * Prefers pending, then remote, then own.
 */
public Report getBestData()
  {
  if( !StringCodecs.isEmpty( pendingReport)) return dataOf( pendingReport);
  if( !StringCodecs.isEmpty( remoteReport)) return dataOf( remoteReport);
  return dataOf( ownReport);
  }

void setOwnReport( StringCodecs<Report> f)
  {
  ownReport = f;
  cachedState = null;
  }

/**
 * Released or null reports are ignored. After a retryable remote report arrives while an upgrade
 * is ready, the primary connection is closed and its link dropped, even when it does not resolve.
 */
void setRemoteReport( StringCodecs<Report> f)
  {
  if( f == null || f.isReleased()) return;
  f.pin( true);
  remoteReport = f;
  cachedState = null;

  if( isUpgradeReady() && f.get().isRetryable())
    {
    Connection k = getPrimaryEntry();
    if( k != null) k.close();
    primaryLink = null;
    }
  }

ReportChannel( ObjectDomain.Ref<Connection> source)
  {
  this( ObjectDomain.resolve( source));
  }

/**
 * True if any of the three links is non-empty.
 */
boolean isSet()
  {
  boolean f = false;
  if( primaryLink != null && !primaryLink.isEmpty()) f = true;
  if( altLink != null && !altLink.isEmpty()) f = true;
  if( mainLink != null && !mainLink.isEmpty()) f = true;
  return f;
  }

ReportChannel( Credential c, int Flags)
  {
  mainLink = ObjectDomain.refOf( c);
  // The alt link points at the credential's owner.
  altLink = c == null ? null : ObjectDomain.refOf( c.getOwner());
  flags = Flags;
  }

/**
 * Reads through getFlags, so the report's bits are checked rather than the local field whenever a
 * report exists.
 */
public boolean hasFlagSet( int mask) { return ( getFlags() & mask) == mask; }

/**
 * Returns the groupId of the remote report, or of the own report when the remote is empty.
 * hasReports being true with no remote report means the own report is present.
 */
public UUID getPrimaryIdOwner()
  {
  Report d;

  if( !isRemoteEmpty()) d = remoteReport.tryGet();
  else d = hasReports() ? ownReport.tryGet() : null;

  return d == null ? FileNames.NIL : d.groupId;
  }

void createReport( byte[] payload, UUID senderId, UUID groupId, boolean doSign)
  {
  Report d = new Report();

  d.payload = payload;
  d.senderId = senderId;
  d.initialKey = Timestamp.now();

  Credential c = ObjectDomain.resolve( altLink);
  // The report built above is dropped unless the alt credential resolves and is an owner. Bit 1 is
  // toggled only after this check, so a refused call leaves flags unchanged.
  if( c == null || !c.isOwner()) return;

  if( doSign) flags |= 1;
  else flags &= ~1;

  d.ownerId = c.getUuid();
  d.peerId = mainLink.getUuid();
  d.flagBits = flags;
  d.groupId = groupId;

  // The report is wrapped with the alt credential's key record and pinned.
  ownReport = new StringCodecs<>( c.getKeyRecord(), d);
  ownReport.pin( true);
  cachedState = null;
  }

ReportChannel( StringCodecs<Report> Own,
  StringCodecs<Report> Remote,
  StringCodecs<Report> Send)
  {
  ownReport = Own;
  remoteReport = Remote;
  pendingReport = Send;
  // Fills any empty credential links from the remote report's ids.
  resolveLinks();
  }

private int flagsOf( StringCodecs<Report> f)
  {
  if( f == null) return 0;
  Report d = f.tryGet();
  return d == null ? 0 : d.flagBits;
  }

/**
 * Refused once a remote report exists. With an own report, its flagBits are replaced first, e.g.
 * flags 1 set to 3 writes 3 into the report, and the local field changes only after that succeeds.
 * Without one, only the field changes.
 */
boolean setFlags( int f)
  {
  if( flags == f) return false; // nothing to do
  if( !isRemoteEmpty()) return false;
  Report d = null;
  if( !StringCodecs.isEmpty( ownReport))
    {
    d = ownReport.tryGet();
    if( d == null) return false;
    }
  if( d != null)
    {
    int oldBits = d.flagBits;
    d.flagBits = f;
    try
      {
      if( !ownReport.replace( d))
        {
        d.flagBits = oldBits;
        return false;
        }
      }
    catch( Throwable th)
      {
      d.flagBits = oldBits;
      return false;
      }
    }
  flags = f;
  return true;
  }

public Credential getStoreEntry()
  {
  SyncVault d = ParoleMessage.entityFromHolder( altLink);
  return d == null ? null : d.operations.getCredential();
  }

/**
 * The remote report's bits win, then the own report's, and the local field is used only when
 * neither exists.
 */
public int getFlags()
  {
  if( !hasReports()) return flags;
  if( isRemoteEmpty()) return flagsOf( ownReport);
  return flagsOf( remoteReport);
  }

protected ReportChannel( Context3 context) { }

/**
 * ORs the bits in, e.g. flags 1 plus 4 gives 5.
 */
boolean addFlags( int i) { return setFlags( flags | i); }

/**
 * Accepted only when an own report exists, no pending report is live, and any live remote report
 * has kind 3. Construction failures are logged and the state is left unchanged.
 */
void addReport( EncryptedBlob k_, Report b_)
  {
  if( k_ == null || b_ == null) return;
  if( ownReport == null || ownReport.isReleased()) return;
  if( pendingReport != null && !pendingReport.isReleased()) return;

  if( remoteReport != null && !remoteReport.isReleased()
    && remoteReport.get().kind != 3) return;

  try
    {
    StringCodecs<Report> f = new StringCodecs<Report>( k_, b_);
    f.pin( true);
    setRemoteReport( f);
    }
  catch( Exception ex)
    {
    Log.e( "Versand", "addReport", ex);
    }
  }

/**
 * Replaces the pending report only when isBetterReport prefers the candidate.
 */
boolean setPending( StringCodecs<Report> f)
  {
  if( !isBetterReport( f)) return false;
  pendingReport = f;
  cachedState = null;
  return true;
  }

private UUID idOf( ObjectDomain.Ref<Credential> z)
  {
  return ObjectDomain.isEmptyRef( z) ? FileNames.NIL : z.getUuid();
  }

/**
 * Without a live remote report, the ids are compared with the alt and main link ids. Otherwise
 * they are compared with the remote report's ownerId and peerId.
 */
public boolean matchesIds( UUID ownerId, UUID peerId)
  {
  if( remoteReport == null || remoteReport.isReleased())
    {
    if( !FileNames.sameUuid( ownerId, idOf( altLink))) return false;
    return FileNames.sameUuid( peerId, idOf( mainLink));
    }

  Report d = remoteReport.tryGet();
  if( d == null) return false;
  return FileNames.sameUuid( ownerId, d.ownerId) && FileNames.sameUuid( peerId, d.peerId);
  }

/**
 * Looks the id up in the remote report's owning domain. A NIL id, a missing domain or a hit that
 * is not a Credential gives null.
 */
private Credential findEntry( UUID z)
  {
  if( FileNames.isNil( z)) return null;

  if( remoteReport == null) return null;
  ObjectDomain p = remoteReport.owner();
  if( p == null) return null;

  BaseStream b = p.findByUuid( z);
  return b instanceof Credential ? (Credential) b : null;
  }

/**
 * Clears the bits, e.g. flags 5 with f 4 gives 1.
 */
boolean clearFlags( int f)
  {
  return setFlags( ~f & flags);
  }

boolean updateFlags( int f, boolean Enable)
  {
  return Enable ? addFlags( f) : clearFlags( f);
  }

void setPrimary( Connection c)
  {
  primaryLink = ObjectDomain.refOf( c);
  if( c == null) return;
  altLink = c.getAltRef();
  mainLink = c.getMainRef();
  }

/**
 * Matches on either link first. The remote report's ids are used only while at least one link is
 * still empty.
 */
public boolean isLinkedEntry( Credential c)
  {
  if( c == null) return false;

  if( ObjectDomain.refersTo( c, mainLink)) return true;

  if( ObjectDomain.refersTo( c, altLink)) return true;

  if( !ObjectDomain.isEmptyRef( mainLink) && !ObjectDomain.isEmptyRef( altLink))
    {
    return false;
    }

  if( remoteReport == null) return false;
  Report d = remoteReport.tryGet();
  if( d == null) return false;

  UUID cid = c.getUuid();

  return FileNames.sameUuid( cid, d.ownerId) || FileNames.sameUuid( cid, d.peerId);
  }

/**
 * A new remote report is accepted only when its token is the root key of the vault in the token's
 * domain. A send report is accepted only when its recipient equals getPrimaryId, which is
 * evaluated after any remote replacement above, and when setPending prefers it. Returns whether
 * anything changed.
 */
boolean updateReports( StringCodecs<Report> own,
  StringCodecs<Report> remote,
  StringCodecs<Report> send)
  {
  boolean ch = false;

  if( !StringCodecs.isEmpty( remote) && !remote.sameAs( remoteReport))
    {
    BaseStream b = remote.getToken();
    if( b == null) return false;

    SyncVault rh = ParoleMessage.entityFromMessage( b.getDomain());
    if( rh == null) return false;
    if( rh.operations.getRootKey() != b) return false;

    Report d = dataOf( remote);
    if( d == null) return false;

    // an existing remote report is only replaced when the new one lacks flag 64
    if( StringCodecs.isEmpty( remoteReport) || !d.hasFlag( 64))
      {
      remoteReport = remote;
      ch = true;
      }
    }

  if( !StringCodecs.isEmpty( send))
    {
    Report d = dataOf( send);
    if( d != null && FileNames.sameUuid( d.recipientId, getPrimaryId()) && !send.sameAs( pendingReport)
      && setPending( send))
      {
      ch = true;
      }
    }

  if( ch) cachedState = null;

  return ch;
  }

/**
 * Builds a pending report as a copy of the remote report, stamps its finalKey with the current
 * time and wraps it with the given blob. It replaces any existing pending report without the
 * isBetterReport comparison.
 */
boolean offerPending( EncryptedBlob k_)
  {
  if( k_ == null || remoteReport == null) return false;
  if( !k_.isUsable( true)) return false;

  Report r = remoteReport.tryGet();
  if( r == null) return false;

  Report d = new Report( r);
  d.finalKey = Timestamp.now();
  StringCodecs<Report> f = new StringCodecs<>( k_, d);
  f.pin( true);

  pendingReport = f;
  cachedState = null;
  return true;
  }

  

/** A record type of the vault format that ParoleMessage registers under number 85. */
public static class Record85 extends BaseStream {
	protected Record85(Context3 context) {
		super(context, true);
	}
}
}
