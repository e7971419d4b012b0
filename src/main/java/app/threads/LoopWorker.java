/*
 * Runs doWork repeatedly on one lazily created background thread, once per wake-up from restart.
 * The waiter signal's monitor guards closed and thread. The loop resets waiter before each doWork,
 * so restarts during a run lead to one more run. shutdown marks the worker closed and either stops
 * it at once or wakes the loop so it exits, after which idle is set and onStopped runs.
 */
package app.threads;

import android.util.Log;

public abstract class LoopWorker
{
   private Signal     waiter;
   private Signal     idle;
   private boolean   closed;
   private LoopThread   thread;

   public LoopWorker()
   {
      waiter = new Signal( false );
      idle = new Signal( false );
      closed = false;
   }

   private static class LoopThread extends Thread
   {
      private LoopWorker   owner;

      public LoopThread( LoopWorker owner )
      {
         super( "JalnoVo Worker" );
         this.owner = owner;
      }

      @Override
      public void run()
      {
         try
         {
            owner.runLoop();
         }
         finally
         {
            // Clearing owner means the ended thread no longer refers to the worker.
            owner = null;
         }
      }
   }

   /**
    * Returns false only once the worker is closed, which restart uses to wait for the old loop to
    * end.
    */
   private boolean startThread()
   {
      synchronized( waiter )
      {
         if( closed )
            return false;

         if( thread == null )
         {
            thread = new LoopThread( this );
            thread.start();
         }

         waiter.set();

         return true;
      }
   }

   /**
    * The reset and the closed check share the lock, so a shutdown can't fall between them. The
    * loop breaks only when closed, so finally returns early only after doWork threw. In that case
    * idle stays unset and the next restart spawns a new thread.
    */
   private void runLoop()
   {
      try
      {
         while( true )
         {
            waiter.await();

            synchronized( waiter )
            {
               waiter.reset();

               if( closed )
                  break;
            }

            doWork();
         }
      }
      catch( Exception e )
      {
         Log.e( "worker", "e", e );
      }
      finally
      {
         synchronized( waiter )
         {
            thread = null;

            if( closed == false )
               return;

            idle.set();
         }

         onStopped();
      }
   }

   protected abstract void doWork();

   /**
    * Waits for the loop to stop and returns at once when called from the loop thread.
    */
   public void awaitIdle()
   {
      if( Thread.currentThread() == thread )
         return;

      idle.await();
   }

   /**
    * After a shutdown, waits for idle, reopens with a fresh idle signal and tries again.
    */
   public void restart()
   {
      while( startThread() == false )
      {
         idle.await();

         synchronized( waiter )
         {
            closed = false;
            idle = new Signal( false );
         }
      }
   }

   @Override
   protected void finalize()
   {
      shutdown( false );
   }

   /**
    * With no thread running, the stop completes inline on the caller. Otherwise the loop is woken
    * to see closed. A blocking call made from inside doWork returns at once through awaitIdle's
    * check.
    */
   public SignalWaiter shutdown( boolean blocking )
   {
      synchronized( waiter )
      {
         closed = true;

         if( thread == null )
         {
            idle.set();
            onStopped();
         }
         else
         {
            waiter.set();
         }
      }

      if( blocking )
         awaitIdle();

      return idle;
   }

   protected void onStopped()
   {
   }

   public boolean isClosed()     { return closed; }
}
