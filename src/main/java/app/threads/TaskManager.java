/*
 * Runs Actions on pooled WorkerThreads grouped into Jobs, and tracks their errors, progress spans
 * and completion. A Job registers in the static activeJobs list and hands tasks to workers through
 * obtainWorker and assign. Each worker posts BEGIN, error and END Events into its job, calls
 * onThreadDone, then parks itself in idleWorkers. When the last listed thread of a closed job
 * ends, the listener, filters and finish run. Worker code can call requestCancel to park until the
 * owner calls startNextThread or ends the job. Spans carry labelled progress that owners read
 * through drainSpans or getActiveSpans.
 */
package app.threads;

import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.WeakHashMap;

public class TaskManager
{
   /**
    * Its monitor is the lock for activeJobs, finishedJobs, filters and nextJobId.
    */
   private static ArrayList<Job>             activeJobs;
   private static ArrayList<Job>             finishedJobs;
   /**
    * Pool of parked workers; a worker adds itself after each run and obtainWorker takes the
    * oldest.
    */
   private static ArrayList<WorkerThread>    idleWorkers;
   /**
    * Cancel flags for threads that aren't workers; weak keys let an entry go once its thread is
    * collected.
    */
   private static WeakHashMap<Thread,ThreadFlag>   threadFlags;
   private static ArrayList<JobFilter>       filters;
   private static int                        nextJobId;
   /**
    * Maps a span code to the limit that flush writes into the span's previous state; filled by
    * putCode.
    */
   private static SparseIntArray             codeMap;

   public static interface Action
   {
      void run() throws Exception;
   }

   static
   {
      activeJobs = new ArrayList();
      finishedJobs = new ArrayList();
      idleWorkers = new ArrayList();
      threadFlags = new WeakHashMap();
      filters = new ArrayList();

      nextJobId = 1;

      codeMap = new SparseIntArray();
   }

   /**
    * Null on any thread that isn't a worker; Span setters and publish use this to tell worker code
    * from owner code.
    */
   public static Job currentJob()
   {
      Thread t = Thread.currentThread();
      return ( t instanceof WorkerThread )
             ? ((WorkerThread)t).job
             : null;
   }

   private static WorkerThread currentWorker()
   {
      Thread t = Thread.currentThread();
      return ( t instanceof WorkerThread )
             ? ((WorkerThread)t)
             : null;
   }

   public static Job[] getFinishedJobs()
   {
      synchronized( activeJobs )
      {
         Job[] jobs = new Job[ finishedJobs.size() ];
         return finishedJobs.toArray( jobs );
      }
   }

   public static Job[] getActiveJobs()
   {
      synchronized( activeJobs )
      {
         Job[] jobs = new Job[ activeJobs.size() ];
         return activeJobs.toArray( jobs );
      }
   }

   /**
    * countAlive counts every thread still listed for a job, so this is true while any active job
    * has a startThread worker that hasn't reported done. As a side effect it posts events for dead
    * busy threads.
    */
   public static boolean hasErrors()
   {
      synchronized( activeJobs )
      {
         for( Job j : activeJobs )
            if( j.countAlive() > 0 )
               return true;
      }

      return false;
   }

   public static boolean hasPendingErrors()
   {
      synchronized( activeJobs )
      {
         for( Job j : activeJobs )
            if( j.isFinished() == false && j.countAlive() > 0 )
               return true;
      }

      return false;
   }

   /**
    * On a worker this reports whether its job is finished; elsewhere it reads the flag that
    * requestCancel set on the same thread.
    */
   public static boolean isThreadCanceled()
   {
      Thread t = Thread.currentThread();

      if( t instanceof WorkerThread )
         return ((WorkerThread)t).isJobFinished();

      synchronized( threadFlags )
      {
         ThreadFlag f = threadFlags.get( t );

         return f != null && f.value;
      }
   }

   /**
    * On a worker it blocks in runPending and returns true only when the owner releases it through
    * startNextThread. On any other thread it marks that thread canceled and returns false.
    */
   public static boolean requestCancel()
   {
      Thread t = Thread.currentThread();

      if( t instanceof WorkerThread )
         return ((WorkerThread)t).runPending();

      synchronized( threadFlags )
      {
         ThreadFlag f = threadFlags.get( t );

         if( f == null )
            threadFlags.put( t, new ThreadFlag( true ) );
         else
            f.value = true;
      }

      return false;
   }

   /**
    * Called from the Job constructor. Ids start at 1 and grow by one, so findJobById treats 0 and
    * negatives as absent.
    */
   private static int registerJob( Job job )
   {
      synchronized( activeJobs )
      {
         activeJobs.add( job );

         return nextJobId++;
      }
   }

   public static boolean hasCode( int code )
   {
      return codeMap.indexOfKey( code ) >= 0;
   }

   /**
    * The Event constructor does the posting: on a worker it lands in that worker's job, and
    * elsewhere it is only logged when t is non-null.
    */
   public static void postError( int code, Throwable t )
   {
      new Event( t, code );
   }

   public static void postUnhandledError( Throwable t )
   {
      new Event( t, 0 );
   }

   /**
    * Code 0 gives a fresh span. Other codes on a worker share one span per code within the job, so
    * repeated calls return the same object.
    */
   public static Span createSpan( int code )
   {
      if( code == 0 )
         return new Span( code );

      Job job = currentJob();
      return ( job == null ) ? new Span( code ) : job.getSpan( code );
   }

   public static Job findJobById( int index )
   {
      if( index <= 0 )
         return null;

      synchronized( activeJobs )
      {
         for( Job j : activeJobs )
            if( j.index == index )
               return j;
      }

      return null;
   }

   public static void addFilter( JobFilter filter )
   {
      synchronized( activeJobs )
      {
         if( filter != null && !filters.contains( filter ) )
            filters.add( filter );
      }
   }

   /**
    * A new WorkerThread starts its thread in the constructor and waits for assign; a pooled one is
    * reused and renamed.
    */
   private static WorkerThread obtainWorker( String name )
   {
      WorkerThread t;

      synchronized( idleWorkers )
      {
         if( idleWorkers.size() < 1 )
         {
            t = new WorkerThread( name );

            return t;
         }

         t = idleWorkers.remove( 0 );
      }

      t.setName( name );

      return t;
   }

   public static void putCode( int code, int limit )
   {
      codeMap.put( code, limit );
   }

   public static class TaskException extends Exception
   {
      public TaskException( int x, Throwable t )   { super( t ); }
      public TaskException( int x )                { super(); }
   }

   public static interface JobFilter
   {
      boolean accept( Job j );
   }

   /**
    * Holds two copies of progress data. Worker-side setters change current, and flush copies it
    * into previous, which readers get from getPrevious. Every setter does nothing off worker
    * threads; on a worker it locks the job's spans list and registers the span with the job.
    */
   public static class Span
   {
      public class SpanData
      {
         public String      label;
         public int         limit;
         public byte        kind;
         public long        total;
         public long        progress;

         public boolean     done;
         int               code;

         final void copyFrom(SpanData origin)
         {
            limit = origin.limit;
            label = origin.label;
            code = origin.code;
            kind = origin.kind;

            total = origin.total;
            progress = origin.progress;

            // do not unset done
            done |= origin.done;
         }

         // percentage done, or -1 without a total
         public final float percent()
         {
            // For total 200 and progress 50 this gives 25.0; progress beyond total gives more than
            // 100.
            if( total <= 0 )
               return -1f;

            return 100f*progress / total;
         }

         public final boolean hasProgress()
         {
            return total > 0 || progress > 0;
         }

         /**
          * Acts only off worker threads, copying this data into the owning span's previous copy.
          */
         public final void publish()
         {
            if( currentJob() != null )
               return;

            previous.copyFrom( this );
         }

         /**
          * Resets only label, limit and code, so total, kind, progress and done carry into the
          * next flush.
          */
         final void clear()
         {
            label = null;
            limit = 0;
            code = 0;
         }
      }

      private SpanData     current;
      private SpanData     previous;

      public Span( int code )
      {
         current = new SpanData();
         previous = new SpanData();
      }

      public Span()
      {
         this( 0 );
      }

      /**
       * Runs under the job's spans lock from getActiveSpans or drainSpans. A positive code
       * replaces limit with its codeMap value, and an unmapped code gives 0. Because clear then
       * blanks current's label, limit and code, these must be set again before the next flush, or
       * previous loses them.
       */
      private void flush()
      {
         previous.copyFrom( current );

         if( previous.code > 0 )
            previous.limit = codeMap.get( previous.code );

         current.clear();
      }

      public SpanData getPrevious()    { return previous; }

      public void setCode( int code )
      {
         Job job = currentJob();

         if( job == null )
            return;

         synchronized( job.spans )
         {
            current.code = code;
            job.addSpan( this );
         }
      }

      public void setLimit( int limit )
      {
         Job job = currentJob();

         if( job == null )
            return;

         synchronized( job.spans )
         {
            current.limit = limit;
            job.addSpan( this );
         }
      }

      public void setLabel( String label )
      {
         Job job = currentJob();

         if( job == null )
            return;

         synchronized( job.spans )
         {
            current.label = label;
            job.addSpan( this );
         }
      }

      public void setProgress( long progress )
      {
         Job job = currentJob();

         if( job == null )
            return;

         synchronized( job.spans )
         {
            current.progress = progress;
            job.addSpan( this );
         }
      }

      public void addProgress( long delta )
      {
         Job job = currentJob();

         if( job == null )
            return;

         synchronized( job.spans )
         {
            current.progress += delta;
            job.addSpan( this );
         }
      }

      /**
       * Progress restarts at 0, so percent on the flushed copy counts from this run's total.
       */
      public void startRun( long total, byte kind )
      {
         Job job = currentJob();

         if( job == null )
            return;

         synchronized( job.spans )
         {
            current.total = total;
            current.kind = kind;
            current.progress = 0;

            job.addSpan( this );
         }
      }

      /**
       * Marks done once, and a second call returns before re-registering. Since neither clear nor
       * copyFrom unsets done, the span stays done.
       */
      public void finish()
      {
         Job job = currentJob();

         if( job == null )
            return;

         synchronized( job.spans )
         {
            if( current.done )
               return;

            current.done = true;
            job.addSpan( this );
         }
      }
   }

   public static interface JobListener
   {
      void onJobDone( Job j );
   }

   public static class Job
   {
      public final Object  owner;
      public final int     priority;
      public final int        index;

      /**
       * Set by startThreadWith or finishWith. A closed job refuses parked workers and runs filters
       * and finish when its last listed thread ends.
       */
      private boolean      closed;
      private Object       data;

      private boolean      hadErrors;
      private int          errorCount;
      private boolean      finished;
      private boolean      outOfMemory;
      private Throwable    lastError;
      private JobListener  listener;

      /**
       * Workers from startThread and startThreadWith, removed in onThreadDone; workers from
       * assignWorker are never listed here.
       */
      private ArrayList<WorkerThread>   threads;
      private ArrayList<Event>          events;
      /**
       * Workers parked in runPending awaiting release, guarded by the events monitor.
       */
      private ArrayList<WorkerThread>   pendingThreads;
      private ArrayList<Span>           spans;
      /**
       * spans is emptied by drainSpans, while activeSpans keeps every span ever touched; the spans
       * monitor guards both and spanMap.
       */
      private ArrayList<Span>           activeSpans;
      private SparseArray<Span>         spanMap;

      private Signal                 doneFlag;

      public String        name;

      /**
       * Registering here fixes index and makes the job visible in activeJobs before any thread
       * starts.
       */
      public Job( Object owner, int priority )
      {
         threads = new ArrayList();
         events = new ArrayList();
         pendingThreads = new ArrayList();
         spans = new ArrayList();
         spanMap = new SparseArray();
         doneFlag = new Signal( false );
         activeSpans = new ArrayList();

         this.owner = owner;
         this.priority = priority;

         index = registerJob( this );
      }

      /**
       * The first call marks the job finished, releases every parked worker with false, stores
       * whether threads were still listed, sets doneFlag and drops the job from activeJobs. Every
       * call removes it from finishedJobs.
       */
      public void finish()
      {
         boolean hadErrors = (countAlive() > 0);
         boolean done;

         synchronized( events )
         {
            done = finished;

            if( finished == false )
            {
               finished = true;

               for( WorkerThread t : pendingThreads )
                  t.setResult( false );

               pendingThreads.clear();

               this.hadErrors = hadErrors;
               doneFlag.set();
            }
         }

         synchronized( activeJobs )
         {
            if( done == false )
               activeJobs.remove( this );

            finishedJobs.remove( this );
         }
      }

      /**
       * Unlike drainSpans, the list isn't emptied, so a span touched once appears in every later
       * result.
       */
      public ArrayList<Span> getActiveSpans()
      {
         synchronized( spans )
         {
            ArrayList<Span> copy = new ArrayList( activeSpans );

            // publish current state to the span, so we can be sure that
            // getPrevious() returns the most recent state (i.e. now)
            for( Span s : copy )
               s.flush();

            return copy;
         }
      }


      /**
       * Returns the spans touched since the last drain, flushed, and empties the list; a span
       * comes back only when a setter runs again.
       */
      public ArrayList<Span> drainSpans()
      {
         synchronized( spans )
         {
            ArrayList<Span> copy = new ArrayList( spans );

            for( Span s : copy )
               s.flush();

            spans.clear();

            return copy;
         }
      }

      public Signal getDoneFlag()
      {
         return doneFlag;
      }

      public Object getData()    { return data; }

      public Throwable getLastError()
      {
         synchronized( events )
         {
            return lastError;
         }
      }

      public boolean hasFailures()
      {
         synchronized( events )
         {
            return errorCount > 0;
         }
      }

      public boolean hasPendingThreads()
      {
         synchronized( events )
         {
            return pendingThreads.size() > 0;
         }
      }

      public boolean isFinished()   { return finished; }

      /**
       * Discards events up to and including the first error, which it returns. With no error, all
       * queued events are consumed and the last is returned, or null if the queue was empty.
       */
      public Event pollFatalEvent()
      {
         Event e = null;

         synchronized( events )
         {
            while( events.size() > 0 )
            {
               e = events.remove( 0 );

               if( e.type == Event.TYPE_ERROR )
                  return e;
            }
         }

         // the last polled event, even if it was no error
         return e;
      }

      /**
       * Releases the oldest parked worker with true, so its requestCancel returns true. It also
       * resets errorCount, so hasFailures reads false until a new error is posted.
       */
      public void startNextThread()
      {
         synchronized( events )
         {
            if( pendingThreads.size() < 1 )
               return;

            WorkerThread t = pendingThreads.remove( 0 );
            errorCount = 0;

            t.setResult( true );
         }
      }

      public int countAlive()
      {
         return countAliveThreads( true );
      }

      public int countFinishedAlive()
      {
         return countAliveThreads( false );
      }

      public boolean getHadErrors()
      {
         return hadErrors;
      }

      public boolean isOutOfMemory()
      {
         synchronized( events )
         {
            return outOfMemory;
         }
      }

      /**
       * The worker isn't added to threads, so countAlive never counts it. Its onThreadDone reaches
       * the listener only if no listed threads remain.
       */
      public void assignWorker( String threadName, Action task )
      {
         WorkerThread t = obtainWorker( threadName );

         t.assign( this, task );
      }

      /**
       * Returning false lets runPending give up at once instead of parking.
       */
      private boolean enqueueThread( WorkerThread t )
      {
         synchronized( events )
         {
            if( finished || closed )
               return false;

            pendingThreads.add( t );
            return true;
         }
      }

      public Span getSpan( int code )
      {
         if( code == 0 )
            return new Span( code );

         synchronized( spans )
         {
            Span s = spanMap.get( code );

            if( s != null )
               return s;

            s = new Span( code );
            spanMap.put( code, s );
            return s;
         }
      }

      public boolean isRunnable()
      {
         return !finished && !closed;
      }

      public void startThread( String name, Action task )
      {
         WorkerThread t = obtainWorker( name );

         synchronized( threads )
         {
            threads.add( t );
         }

         t.assign( this, task );
      }

      /**
       * Closes the job before starting, so the job completes once its listed threads end. Because
       * closed is already set, a later finishWith leaves data unchanged.
       */
      public void startThreadWith( String name, Object data, Action task )
      {
         closed = true;
         this.data = data;

         WorkerThread t = obtainWorker( name );

         synchronized( threads )
         {
            threads.add( t );
         }

         t.assign( this, task );
      }

      public void setListener( JobListener listener )
      {
         synchronized( events )
         {
            this.listener = listener;
         }
      }


      /**
       * Only the call that empties threads goes on. The listener runs then whether or not the job
       * is closed. Only a closed job is then added to finishedJobs, passed to the global filters
       * (and to data if it is a JobFilter) and finished. Filters are copied under the lock and
       * called outside it.
       */
      private void onThreadDone( WorkerThread t )
      {
         int remaining;

         synchronized( threads )
         {
            threads.remove( t );

            remaining = threads.size();
         }

         if( remaining > 0 )
            return;

         boolean isClosed;
         JobListener jobListener;

         synchronized( events )
         {
            isClosed = closed;
            jobListener = listener;
         }

         if( jobListener != null )
            try{
            jobListener.onJobDone( this );
            } catch( Exception ignored ) {}

         if( isClosed == false )
            return;

         ArrayList<JobFilter> tempFilters = new ArrayList();

         synchronized( activeJobs )
         {
            tempFilters.addAll( filters );

            finishedJobs.add( this );

            if( data instanceof JobFilter )
               tempFilters.add( (JobFilter) data );
         }

         for( JobFilter f : tempFilters )
            f.accept( this );

         finish();
      }

      /**
       * Error events raise errorCount and keep the last non-null error; an OutOfMemoryError also
       * sets outOfMemory, which stays set.
       */
      private void postEvent( Event e )
      {
         synchronized( events )
         {
            events.add( e );

            if( e.type == Event.TYPE_ERROR )
            {
               errorCount += 1;

               if( e.error instanceof OutOfMemoryError )
                  outOfMemory = true;

               if( e.error != null )
                  lastError = e.error;
            }
         }
      }

      /**
       * An alive thread counts. A dead thread still busy counts and gets a POST event after the
       * loop, again on each call. A dead idle thread counts only when reportFinishedThreads is
       * true. For threads alive, dead-busy and dead-idle, true gives 3 and false gives 2.
       */
      private int countAliveThreads( boolean reportFinishedThreads )
      {
         int r = 0;

         synchronized( threads )
         {
            ArrayList<WorkerThread> finished = new ArrayList();

            for( WorkerThread t : threads )
            {
               if( t.isAlive() == false )
               {
                  if( t.isBusy() == true )
                  {
                     finished.add( t );
                     r += 1;
                     continue;
                  }

                  // don't count this thread; it did what it was supposed to do
                  if( reportFinishedThreads == false )
                     continue;
               }

               r += 1;
            }

            for( WorkerThread t : finished )
               postEvent( new Event( t ) );
         }

         return r;
      }

      /**
       * Acts on the first call only: closes the job, stores result as data and releases parked
       * workers with false. It sets neither finished nor doneFlag; onThreadDone leads to finish
       * when the last listed thread ends.
       */
      public void finishWith( Object result )
      {
         synchronized( events )
         {
            if( closed )
               return;

            closed = true;
            data = result;

            for( WorkerThread t : pendingThreads )
               t.setResult( false );

            pendingThreads.clear();
         }
      }

      /**
       * Caller holds the spans monitor; the contains checks keep each span once in both lists.
       */
      private void addSpan( Span s )
      {
         if( spans.contains(s) == false )
            spans.add( s );

         if( activeSpans.contains(s) == false )
            activeSpans.add( s );
      }

      /**
       * Only leaves finishedJobs; a job that isn't finished stays in activeJobs.
       */
      public void unregister()
      {
         synchronized( activeJobs )
         {
            finishedJobs.remove( this );
         }
      }
   }

   private static class WorkerThread extends Thread
   {
      /**
       * Shared by every worker; the cast holds because only WorkerThread runs it.
       */
      private static Runnable    RUNNER = new Runnable()
      {
         @Override
         public void run()
         {
            Thread t = Thread.currentThread();
            ((WorkerThread)t).loop();
         }
      };

      private boolean      stopped;
      private Signal       wakeFlag, idleFlag;
      private Action       task;
      private Job          job;
      private boolean      taskResult, busy;

      /**
       * The thread starts here and waits in loop until assign sets wakeFlag.
       */
      public WorkerThread( String name )
      {
         super( RUNNER, name );

         busy = false;
         wakeFlag = new Signal( false );

         start();
      }
      /**
       * Only a busy worker of a runnable job parks. It re-arms idleFlag, clears taskResult,
       * enqueues itself and waits for setResult, which gives true from startNextThread and false
       * from finish or finishWith.
       */
      private boolean runPending()
      {
         if( busy == false )
            return false;

         if( canRun() == false )
            return false;

         if( idleFlag == null )
            idleFlag = new Signal( false );
         else
            idleFlag.reset();

         taskResult = false;

         if( job.enqueueThread( this ) == false )
            return false;

         // wait for the owner to release us
         idleFlag.await();

         return taskResult;
      }

      private void loop()
      {
         while( stopped == false )
         {
            wakeFlag.await();

            if( stopped )
               break;

            runOnce();

            if( stopped )
               break;

            synchronized( idleWorkers )
            {
               idleWorkers.add( this );
            }
         }
      }

      /**
       * wakeFlag is reset first, so an assign during the task still wakes the loop. The events are
       * created on this thread, so Event's constructor routes them to this job. busy stays true
       * through onThreadDone, and the worker joins idleWorkers only after it is renamed.
       */
      private void runOnce()
      {
         wakeFlag.reset();
         busy = true;

         try
         {
            new Event( Event.TYPE_BEGIN );
            if( task != null )
               task.run();
         }
         catch( Throwable t )
         {
            Log.e( "Bericht", "run", t );

            new Event( t );
         }

         new Event( Event.TYPE_END );

         try{ job.onThreadDone( this ); } catch( Exception ignored ) {}

         busy = false;

         setName( "Worker Idle" );
      }


      public boolean isJobFinished()
      {
         return job.isFinished();
      }

      public boolean isBusy()    { return busy; }

      public boolean canRun()
      {
         return job.isRunnable();
      }

      /**
       * taskResult is written before idleFlag is set, so the woken worker reads this outcome.
       */
      private void setResult( boolean result )
      {
         taskResult = result;

         if( idleFlag != null )
            idleFlag.set();
      }

      /**
       * job and task are stored before wakeFlag is set, because the worker reads both as soon as
       * it wakes.
       */
      public void assign( Job job, Action task )
      {
         this.job = job;
         this.task = task;
         wakeFlag.set();
      }
   }

   public static class Event
   {
      public static final short TYPE_ERROR =   3;

      public static final short TYPE_BEGIN =  10;
      public static final short TYPE_END =    11;
      public static final short TYPE_POST =   12;

      public final short              type;
      public final int                code;
      public final Throwable          error;
      private final WorkerThread      worker;


      public Event( short type )
      {
         this( type, 0, null, null );
      }

      /**
       * Built by countAliveThreads for a dead busy worker on the counting thread, so it is posted
       * explicitly instead of through currentWorker.
       */
      private Event( WorkerThread worker )
      {
         this.worker = worker;
         this.type = TYPE_POST;
         this.code = 0;
         this.error = null;
      }

      public Event( Throwable t, int code )
      {
         this( Event.TYPE_ERROR, code, null, t );
      }

      public Event( Throwable t )
      {
         this( Event.TYPE_ERROR, 0, null, t );
      }

      /**
       * Constructing the event posts it to the current worker's job; off worker threads it is kept
       * nowhere.
       */
      public Event( short type, int code, String message, Throwable error )
      {
         this.type = type;
         this.code = code;
         this.error = error;

         if( error != null )
            Log.e( "disp", "error", error );

         worker = currentWorker();

         if( worker != null )
            worker.job.postEvent( this );

      }
   }

   /**
    * A mutable holder, so requestCancel can flip an existing entry in place.
    */
   private static class ThreadFlag
   {
      public boolean    value;

      public ThreadFlag( boolean value )
      {
         this.value = value;
      }
   }
}
