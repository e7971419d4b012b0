/*
 * Builds the ordered list a view shows from a vault entity reached through a held reference. A
 * chain of steps runs in order: resetStep clears the list, loadStep prunes the entity's other
 * thread group and prepends its visible threads, and finishStep appends the stored mail items and
 * hands the list to the pool updater. pendingStart marks where the stored items begin, and the
 * move handler allows moves and removals only at or past that index. release drops the reference,
 * so a later reset publishes an empty list.
 */
package com.JalnoVo.Parole;

import core.app.data.ListUpdater;
import app.hydrate.ObjectDomain;
import app.hydrate.SegmentList;
import app.hydrate.WrappedList;
import core.app.threads.Step;

import java.util.ArrayList;

public class ItemListView extends BaseListView
{
private ListUpdater<Knoten> pool;

private ArrayList<Knoten> items;
/**
 * Index in items of the first stored mail item, or -1 while none have been appended; resetStep
 * sets it back to -1.
 */
private int pendingStart = -1;

private ObjectDomain.Ref<Knoten> source;
{
pool = new ListUpdater<>();
}

public ItemListView( Knoten i)
  {
  super( i.getVault(), new MoveHandler());
  ((MoveHandler) handler).owner = this;
  items = new ArrayList<>();
  source = ObjectDomain.refOf( i);
  }

private void loadStoredItems()
  {
  if( source == null) return;

  SyncVault s0 = ParoleMessage.entityFromHolder( source);
  if( s0 == null) return;
  // Stored items are loaded only when the entity exists and its slot 21 holds something.
  if( s0.getSlot( 21) == null) return;

  WrappedList<Knoten> k0 = s0.operations.getMailItems();
  if( k0 == null || k0.size() < 1) return;

  // Captured before addAll, so it equals the number of threads already prepended: with 3 threads,
  // stored items start at index 3.
  pendingStart = items.size();
  items.addAll( k0);
  }

private Knoten getCurrentItem()
  {
  if( source == null) return null;

  SyncVault s0 = ParoleMessage.entityFromHolder( source);
  if( s0 == null) return null;

  return s0.getSlot( 21);
  }

private WrappedList<Knoten> getCurrentItems()
  {
  Knoten i0 = getCurrentItem();
  return i0 == null ? null : i0.getItems();
  }

private Step createCursor()
  {
  return pool.update( handler, items, null);
  }

@Override
public void release()
  {
  super.release();
  source = null;
  }

private final Step finishStep = new Step()
{
@Override
public Step next()
  {
  loadStoredItems();
  return createCursor();
  }
};

private final Step loadStep = new Step()
{
@Override
public Step next()
  {
  if( source == null) return null;

  SyncVault s0 = ParoleMessage.entityFromHolder( source);
  if( s0 == null) return null;

  MailConversation.ThreadGroup g0 = s0.getOtherThreadGroup();
  g0.pruneEmpty();

  prependItems( g0.getThreads());

  return finishStep;
  }
};

private final Step resetStep = new Step()
{
@Override
public Step next()
  {
  items.clear();
  pendingStart = -1;
  // Without a source, the cleared list is published at once and loadStep is skipped.
  return source == null ? createCursor() : loadStep;
  }
};

@Override
protected Step firstStep()
  {
  return resetStep;
  }

@Override
protected void resetItems()
  {
  super.resetItems();
  items.clear();
  }

private void prependItems( WrappedList<MailConversation> rs)
  {
  if( rs == null) return;
  for( Object o: rs)
    {
    Knoten co = (Knoten) o;
    // Inserting each visible thread at index 0 reverses the group's order: threads A, B, C end up
    // as C, B, A.
    if( co != null && co.isVisible()) items.add( 0, co);
    }
  }

private static class MoveHandler extends SegmentList<Knoten>
{
public ItemListView owner;

@Override
public boolean canMove( int start, int dest, boolean animated)
  {
  int off = owner.pendingStart;
  if( off < 0) return false;
  // Both ends must lie inside the stored portion, because the threads before it are not part of
  // the stored list.
  return start >= off && dest >= off;
  }

@Override
public void moveRange( int start, int dest, boolean animated)
  {
  int off = owner.pendingStart;
  if( off < 0) return;
  if( start < off || dest < off) return;

  if( start == dest) return;

  WrappedList<Knoten> rs = owner.getCurrentItems();
  if( rs == null) return;
  // List positions are shifted by the offset to address the stored items; with off 3, moving
  // from 5 to 7 becomes 2 to 4.
  rs.moveRaw( start - off, dest - off);
  }

@Override
public boolean canRemove( int cc)
  {
  int off = owner.pendingStart;
  return off >= 0 && cc >= off;
  }
}
}
