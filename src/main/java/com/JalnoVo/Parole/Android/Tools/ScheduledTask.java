package com.JalnoVo.Parole.Android.Tools;

import app.threads.SerialExecutor;
import app.threads.Signal;
import app.threads.SignalWaiter;
import app.threads.TaskManager;
import app.ui.poster.ReportTask;

import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.ExecutionMode;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Video.R;

import java.util.ArrayList;

/**
 * Aufgabe, die je nach {@link ExecutionMode} über den {@link TaskScheduler} 
 * im Hintergrund, im UI-Thread oder als Schleife ausgeführt wird: <br/>
 * (1) Die Aufgabe ist angemeldet und kann gestartet werden, <br/>
 * (2) danach kann die Aufgabe noch abgebrochen werden, und <br/>
 * (3) sie kann erledigt sein oder laufen.
 */
public abstract class ScheduledTask {
  
  /** Ressourcen-ID des Fortschrittstextes (0: Standardtext) */
  protected int priority;
  /** Verhalten */
  public final ExecutionMode mode;
  /** Host */
  protected SyncVault host;
  /** Job, in dem der Task ausgeführt wird */
  private TaskManager.Job progressTask;
  
  /** Für die Koordinierung */
  private Object lock;
  /** Statische Ausführungsschlange */
  private static final SerialExecutor serialExecutor = new SerialExecutor();
  
  /** 
   * Freigabe-Signal für die Hintergrund-Schleife: 
   * solange es gesetzt ist, wird "doWork" wiederholt ausgeführt. 
   */
  private Signal workSignal;
  /** Weckt ein Warten in {@link #waitForTurn(int)} vorzeitig auf. */
  private Signal interruptSignal;
  /** Wird gesetzt, wenn der Task beendet oder nie angemeldet wurde. */
  private Signal finishedSignal;
  /** Wird gesetzt, wenn der Task fertig ist. */
  private Signal doneSignal;
  /** Wurde Cancel aufgerufen? */
  private boolean cancelRequested;
  
  /** Schleife angehalten (für Intervall-Tasks) */
  private boolean started; 
  /** Fehler aus dem UI-Thread */
  private Exception error; 
  /** Der Scheduler, bei dem der Task angemeldet ist */
  private TaskScheduler owner;
  
  
  /** Ausführungs-Zustand */
  private enum TaskState { Neu, Started, Executed, Canceled, Finished };
  /** Aktueller Zustand */
  private TaskState state;
  
  
  /** Legt den Task an und meldet ihn beim Scheduler an */
  protected ScheduledTask(ExecutionMode modeStarted, int priority) {
    // The signals must exist before register(), because resetSignals() uses them when registration
    // fails.
    doneSignal = new Signal(false);
    state = TaskState.Neu;
    finishedSignal = new Signal(false);
    workSignal = new Signal(false);
    interruptSignal = new Signal(false);
    this.mode = modeStarted;
    this.priority = priority;
    // An unregistered task counts as done and finished at once, so waiters never block on it.
    if (!register())
      resetSignals();
  } // ctor
  
  /**
   * Mit dem Standard-Fortschrittstext
   * @param modeStarted
   */
  protected ScheduledTask(ExecutionMode modeStarted) {
    // Here priority holds a string resource ID used as the progress text, not a ranking.
    this(modeStarted, R.string.task_repl_sync);
  } // ctor
  
  
  /** Startet eine Intervall-Schleife */
  private void startBackgroundLoop() {
    ensureProgress();
    onBeforeRun();
    // (1) Die Schleife freigeben, wenn sie nicht angehalten ist
    synchronized (lock) {
      // A task marked as started keeps the loop held until clearStarted() runs.
      if (!started)
        workSignal.set();
    }
    progressTask.startThreadWith(getProgressName(), 
        new CancelCallback(), new TaskManager.Action() {
      @Override
      public void run() {
        backgroundLoop();
      }});
  } // startBackgroundLoop
  
  
  /** Startet eine einmalige Ausführung im Hintergrund */
  private void startIdle() {
    ensureProgress();
    onBeforeRun();
    progressTask.startThreadWith(getProgressName(), 
        new CancelCallback(), new TaskManager.Action() {
      @Override
      public void run() {
        runOnceBackground();
      }});
  } // startIdle
  
  
  /** Startet eine einmalige Ausführung im UI-Thread */
  private void startUi() {
    ensureProgress();
    onBeforeRun();
    progressTask.startThreadWith(getProgressName(), 
        new CancelCallback(), new TaskManager.Action() {
      @Override
      public void run() {
        runOnceOnUi();
      }});
  } // startUi
  
  
  /**
   * Meldet den Task beim Scheduler an. 
   * @return ob der Task angemeldet wurde
   */
  private boolean register() {
    // The finally block runs even when no scheduler exists, so lock and host are always set.
    try {
      TaskScheduler scheduler = BaumHandler.instance.getScheduler();
      if (scheduler == null)
        return false;
      return scheduler.dispatch(this); 
    } 
    finally {
      // dispatch() has already set lock to the scheduler's queueLock; only unregistered tasks get
      // a private lock object.
      if (lock == null)
        lock = new Object();
      host = BaumHandler.instance.vault;
    }
  } // register
  
  
  /** Führt das Task-Ende aus */
  private void complete() {
    // finishTask sets state to Finished, drops the task from its list and schedules the next one;
    // without an owner only the state is changed.
    if (owner != null)
      owner.finishTask(this);
    else 
      state = TaskState.Finished;
    // onUiDone is posted before the signals are set, so it may run after waiters have already
    // woken up.
    ParoleActivity.uiHandler.post(new Runnable() {
      @Override
      public void run() {
        onUiDone();
      }});
    // Signale setzen
    doneSignal.set();
    finishedSignal.set();
    // onCleanup runs on the calling thread, after both end signals are set.
    onCleanup();
  } // complete
  
  
  /** Erzeugt den Job */
  private void ensureProgress() {
    // Example: priority 0 uses R.string.task_repl_sync; any other value is used as the resource ID
    // itself.
    int taskName = priority != 0 ? priority : R.string.task_repl_sync;
    if (progressTask == null)
      progressTask = new TaskManager.Job(this, taskName);
  } // ensureProgress
  
  
  /**
   * Führt die Operation wiederholt aus, bis der Thread abgebrochen wird
   */
  private void backgroundLoop() {
    // (1) Schleife
    Signal[] waitOn = new Signal[] { progressTask.getDoneFlag(), workSignal };
    // The loop waits until either the job's done flag or workSignal is set. A set done flag wakes
    // it every time, and the cancel check then ends the loop.
    while (!TaskManager.isThreadCanceled()) {
      SignalWaiter.waitAny(waitOn);
      if (TaskManager.isThreadCanceled())
        break;
      // (2) Aktion ausführen
      try { 
        doWork(); 
      } // try
      catch (Exception e) { 
        // Errors are only logged; the loop goes on with the next run.
        android.util.Log.e("BaumTask", "BackgroundTask", e); 
      } // catch
    } // while, ..., für die Schleife
    // (n) Fertig
    complete();
  } // backgroundLoop
  
  
  /**
   * Setzt die Ende-Signale
   */
  private void resetSignals() {
    doneSignal.set();
    finishedSignal.set();
  } // resetSignals

  
  /**
   * Führt nur einmal den Task aus
   **/
  private void runOnceBackground() {
        try { 
          doWork(); 
        } // try
        catch (Exception e) { 
          android.util.Log.e("BaumTask", "BackgroundTask", e); 
        } // catch
        // Fertig!
        complete();
  } // runOnceBackground

  
  /** 
   * Führt nur einmal den Task im UI-Thread aus und wartet darauf. 
   */
  private void runOnceOnUi() {
    // A fresh signal for each run; this background thread blocks until the UI thread has run
    // doWork.
    final Signal done = new Signal(false);
    try {
      ParoleActivity.uiHandler.post(new Runnable() {
        @Override
        public void run() {
          try {
            doWork();
          }
          catch (Exception e) { 
            android.util.Log.e("BaumTask", "UI Task", e);
            // The exception is kept in error; the task still completes normally.
            error = e;
          }
          done.set();
        }
        });
      // Auf den UI-Thread warten
      done.await(); 
      complete();
    }
    catch (Exception e) {
      android.util.Log.e("BaumTask", "UI Task in Background", e);
      // complete() also runs if posting or waiting fails, so the task always ends.
      complete();
    }
  } // runOnceOnUi

  
  /** 
   * Feststellen, ob das "Done"-Signal gesetzt ist. 
   */
  public boolean isDone() {
    // Timeout 0 only checks the signal and does not block.
    return doneSignal.await(0);
  } // isDone

  
  /** 
   * Feststellen, ob die Task als wiederholte Operation ausgeführt wird? 
   **/
  public boolean isBackgroundLoop() {
    return mode == ExecutionMode.BackgroundLoop;
  } // isBackgroundLoop
  
  
  /** Feststellen, ob es eine nichtblockierende Task ist? **/
  public boolean isNonBlockingBackground() {
    return mode == ExecutionMode.BackgroundNonBlocking || mode == ExecutionMode.UINonBlocking;
  } // isNonBlockingBackground
  
  
  /** Feststellen, ob das Flag gesetzt ist? */
  public boolean isStarted() {
    synchronized (lock) {
      return started;
    }
  } // isStarted
  
  
  /** Feststellen, ob der Task im UI-Thread läuft? */
  public boolean isUiMode() {
    return mode == ExecutionMode.UIBlocking || mode == ExecutionMode.UINonBlocking;
  } // isUiMode
  
  
  /** 
   * Setzt das Flag und hält damit die Schleife an. 
   *  @return Signal, das gesetzt wird, wenn der Task beendet ist. 
   */ 
  public Signal markStarted() {
    // Calling this twice does nothing more; both calls return the same finishedSignal.
    synchronized (lock) {
      if (started)
        return finishedSignal;
      started = true;
      workSignal.reset();
      return finishedSignal;
    } // synchronized
  } // markStarted

  
  /** Startet den Task über den Scheduler */
  public void attach() {
    if (owner != null)
      owner.startTask(this);
  } // attach
  
  
  /** Feststellen, ob cancel gesetzt wurde? */
  public boolean isCancelRequested() {
    return cancelRequested;
  } // isCancelRequested
  
  
  /** Nimmt das Flag zurück und gibt die Schleife wieder frei */
  public void clearStarted() {
    synchronized (lock) {
      if (!started)
        return;
      started = false;
      // The loop is only released again if the task is really running.
      if (state == TaskState.Executed)
        workSignal.set();
    } // synchronized
  } // clearStarted
  
  
  /** Weckt ein laufendes {@link #waitForTurn(int)} auf */
  protected void resetInterrupt() {
    interruptSignal.set();
  } // resetInterrupt

  
  /**
   * Wartet innerhalb von "doWork" einer Hintergrund-Schleife. 
   * Ist die Schleife danach angehalten, wird bis zur Freigabe weiter gewartet.
   * @param timeoutMS
   */
  protected void waitForTurn(int timeoutMS) {
    // In any mode other than BackgroundLoop this returns at once, without waiting.
    if (!isBackgroundLoop())
      return;
    // (1) Warten, bis Timeout oder Unterbrechung
    Signal[] cancelable = progressTask == null ?
        new Signal[] { interruptSignal } : 
        new Signal[] { interruptSignal, progressTask.getDoneFlag() };
    // A resetInterrupt() made before this call is thrown away; only one made during the wait takes
    // effect.
    interruptSignal.reset();
    // Returns early on interrupt or cancellation; it goes on only after a timeout.
    if (SignalWaiter.waitAnyFor(timeoutMS, cancelable))
      return;
    // (2) Wenn angehalten, auf die Freigabe warten
    synchronized (lock) {
      if (!started)
        return;
    }
    // The interrupt slot is swapped for workSignal, so it now waits for release or for the job to
    // end.
    cancelable[0] = workSignal;
    SignalWaiter.waitAny(cancelable);
  } // waitForTurn

  
  /** 
   * Bricht die Operation ab. 
   * @return Signal, das gesetzt wird, wenn der Task beendet ist. */
  public Signal cancel() {
    boolean finished;
    boolean finishNow;
    synchronized (lock) {
      // Neu and Started have not run yet, so they end at once. Executed only sets the request and
      // finishes the job.
      switch (state) {
      case Canceled: 
      case Finished: 
        return doneSignal; // Schon abgebrochen oder beendet 
      case Neu: 
      case Started:
        finished = true;
        break;
      default: 
        finished = false; 
        break;
      } // switch
      state = finished ? TaskState.Finished : TaskState.Canceled;
      if (finished) {
        doneSignal.set();
        finishedSignal.set();
        finishNow = false;
      }
      else {
        cancelRequested = true;
        if (progressTask != null)
          progressTask.finish();
        // An IdleBlocker has no thread of its own that would call complete(), so cancel does it.
        finishNow = mode == ExecutionMode.IdleBlocker;
      } // if
    } // synchronized
    // Exceptions from onCancel are swallowed so the cancel always completes.
    try { onCancel(); } catch (Exception e) { /* ignored */ }
    // Ein IdleBlocker ist mit dem Abbruch beendet.
    if (finishNow)
      complete();
    return doneSignal;
  } // cancel
    
  
  /** Wird am Ende des Tasks aufgerufen. */
  protected void onCleanup() {
    // Nichts
  } // onCleanup
  
  
  /** Wird nach dem Ende des Tasks im UI-Thread aufgerufen. */
  protected void onUiDone() {
    // Nichts
  } // onUiDone
  
  
  /** Aufgerufen, wenn der Task abgebrochen wird */
  protected void onCancel() {
    // Nur für abgeleitete Klassen
  } // onCancel  
  
  
  /** Wird aufgerufen, bevor der Task gestartet wird */
  protected void onBeforeRun() {
    // Nichts verpflichtend auszuführen
  } // onBeforeRun
  
  
  /** 
   * Eigentliche Operations-Routine. 
   * Läuft je nach Modus im Hintergrund oder im UI-Thread.
   */
  protected abstract void doWork();

  
  /** Task-Ende-Signal */
  public Signal getDoneSignal() {
    return doneSignal;
  } // getDoneSignal
  
  
  /**
   * Holt den Fortschrittstext aus den Ressourcen.
   * @return
   */
  public String getProgressName() {
    // Returns null if the context or the resource is not available.
    int taskName = priority != 0 ? priority : R.string.task_repl_sync;
    try {
      return BaumHandler.instance.getContext().getResources().getString(taskName);
    }
    catch (Exception e) {
      return null;
    }
  } // getProgressName
  
  
  /** Abbrech-Funktion */
  private class CancelCallback 
               implements TaskManager.JobFilter {
    /** Beendet den Job */
    @Override
    public boolean accept(TaskManager.Job job) {
      // Cancelling from the progress UI ends the job; a running loop then stops at its next cancel
      // check.
      job.finish();
      return true; 
    } // accept
  } // CancelCallback
  /*-------------------------------------------------------------*/
  
  
  
  /** Koordiniert die Task-Ausführung */
  public static class TaskScheduler {
    /** Angemeldete, noch nicht gestartete Tasks */
    private ArrayList<ScheduledTask> pendingTasks = new ArrayList<ScheduledTask>();
    /** Laufende Hintergrund-Schleifen */
    private ArrayList<ScheduledTask> runningTasks = new ArrayList<ScheduledTask>();
    /** Idle-Tasks */
    private ArrayList<ScheduledTask> idleTasks = new ArrayList<ScheduledTask>();
    /** Idle-Blocker */
    private ArrayList<ScheduledTask> idleBlockers = new ArrayList<ScheduledTask>();
    /** Wartende Vordergrund- und UI-Tasks */
    private ArrayList<ScheduledTask> uiQueue = new ArrayList<ScheduledTask>();
    /** Lock für die Koordinierung */
    private final Object queueLock = new Object();
    /** Aktuell ausgeführte Aufgabe */
    private ScheduledTask current;
    /** Angehalten? */
    private boolean paused;
    /** Gesetzt, während der Bericht asynchron gestartet wird */
    private boolean dispatching;

    
    /** 
     * Feststellen, ob der Task gültig ist
     **/
    private boolean isValid(ScheduledTask task) {
      if (task == null)
        return false;
      return true;
    } // isValid

    
    /**
     * Meldet einen neuen Task an.
     **/
    private boolean dispatch(ScheduledTask task) {
      if (!isValid(task))
        return false;
      synchronized (queueLock) {
        // (1) Wenn Pause ist, darf nichts dazukommen!
        if (paused)
          return false;
        // (2) Nur neue Tasks
        if (task.state != TaskState.Neu)
          return false;
        // (3) Vormerken
        pendingTasks.add(task);
        // From now on the task shares the scheduler's lock, so its started and state checks are
        // coordinated with the queues.
        task.lock = queueLock;
        task.owner = this;
      } // synchronized
      // Erfolg!
      return true;
    } // dispatch
    
    
    /**
     * Startet einen Bericht, der die blockierenden Tasks der Reihe nach abarbeitet
     */
    private void dispatchLoop() {
      synchronized (queueLock) {
        if (paused)
          return;
      }
      // Runs on the UI thread, because it is posted by scheduleNext. Blocking tasks are worked
      // through one after another inside the report's job.
      ReportTask reportTask = new ReportTask(BaumHandler.instance.getActivity(),
          R.string.task_repl_sync) {
            @Override
            protected void onDetailsToggled(boolean expanded) {
              stopAll(expanded);
            }
          @Override
          protected void onAutoDismiss() {
            stopAll(false);
          }
          @Override
          protected void doWork() {
            // (1) Auf einen noch laufenden Task warten
            Signal todo = null;
            Signal finished = null;
            synchronized (queueLock) {
              if (paused)
                return;
              // A running idle task is cancelled and waited for before blocking work starts.
              if (current != null) {
                todo = current.getDoneSignal();
                if (current.mode == ExecutionMode.BackgroundIdle)
                  current.cancel();
              }
            } // synchronized
            // Warten
            TaskManager.Job currentJob = TaskManager.currentJob();
            if (currentJob != null)
              finished = currentJob.getDoneFlag();
            if (todo != null && finished != null)
              SignalWaiter.waitAny(new Signal[] { todo, finished });
            // (2) Die Schleife
            while (!TaskManager.isThreadCanceled()) {
              // 2.1 Nächsten Eintrag besorgen 
              ScheduledTask nextTask = null;
              synchronized (queueLock) {
                // Tasks that are not in state Started, such as cancelled ones, are dropped. A
                // UINonBlocking task at the head stops this loop, and scheduleNext takes it over.
                while (uiQueue.size() > 0) {
                  nextTask = uiQueue.get(0);
                  if (nextTask.state != TaskState.Started) {
                    uiQueue.remove(0);
                    nextTask = null;
                    continue;
                  }
                  if (nextTask.mode == ExecutionMode.UINonBlocking) {
                    nextTask = null;
                    break;
                  }
                  uiQueue.remove(0);
                  current = nextTask;
                  current.state = TaskState.Executed;
                  break;
                } // while
              } // synchronized
              // 2.2 Ende?
              if (nextTask == null)
                break;           
              // 2.3 Ausführen
              nextTask.progressTask = TaskManager.currentJob();
              if (nextTask.isUiMode())
                nextTask.runOnceOnUi(); // blockiert alles
              else
                nextTask.runOnceBackground(); 
            } // while, ..., für die Schleife
          } // doWork
          @Override
          public boolean isBackgroundable() {
            return true;
          } // isBackgroundable
          }; 
          reportTask.start();
    } // dispatchLoop
    
      
    /** 
     * Stellt scheduleNext in die Ausführungsschlange
     */
    private void postDispatch() {
      serialExecutor.execute(new Runnable() {
        @Override
        public void run() {
          scheduleNext();
        }});
    } // postDispatch
    
    
    /** Startet einen angemeldeten Task */
    boolean startTask(ScheduledTask task) {
      if (!isValid(task))
        return false;
      synchronized (queueLock) {
        // (1) Wenn Pause ist, darf nichts dazukommen!
        if (paused)
          return false;
        // (2) Nur neue Tasks
        if (task.state != TaskState.Neu)
          return false;
        // (3) Als gestartet markieren
        task.state = TaskState.Started;
        // state changes to Started before the task is queued; every queue only takes tasks in the
        // Started state.
        pendingTasks.remove(task);
        // (4) Je nach Modus einreihen oder starten
        switch (task.mode) {  
        case UIBlocking:
        case BackgroundNonBlocking:
        case UINonBlocking:
        case BackgroundBlocking: {
          if (current != null && current.mode == ExecutionMode.BackgroundIdle)
            current.cancel();
          uiQueue.add(task); 
          postDispatch();
          break;
        } // case
        case IdleBlocker: {
          if (current != null && current.mode == ExecutionMode.BackgroundIdle)
            current.cancel();
          idleBlockers.add(task);
          // A blocker counts as active as soon as it starts. Pending idle tasks are held back
          // until it is cancelled or finished.
          task.state = TaskState.Executed; // Sofort aktiv
          break;
        } // case
        case BackgroundIdle: {
          // Only one task runs as current at a time; a further idle task waits in idleTasks.
          if (current != null || hasExecutingIdle())
            idleTasks.add(task);
          else {
            current = task;
            task.state = TaskState.Executed;
            task.startIdle();
          }
          break;
        }
        case BackgroundLoop: {
          // Background loops run side by side and never become current.
          runningTasks.add(task);
          task.state = TaskState.Executed;
          task.startBackgroundLoop();
          break;
        }
        // Even here the task has already been set to Started and removed from pendingTasks.
        default: { return false; }
        } // switch
      } // synchronized
      return true;
    } // startTask


    /** Beendet den Bericht, auf Wunsch mit Abbruch der wartenden Tasks */
    private void stopAll(boolean cancelQueued) {
      Object lock;
      lock = queueLock;
      synchronized (lock) {
        dispatching = false;
        // current is cleared without waiting for the task, so the next dispatch can start at once.
        current = null;
        if (cancelQueued) {
          while (uiQueue.size() > 0) {
            ScheduledTask task = uiQueue.remove(0);
            if (task == null)
              break;
            task.cancel();
          } // while
        } // if
      } // synchronized
      postDispatch();
    } // stopAll
    
    
    
    /** 
     * Startet den nächsten anstehenden Task. 
     **/
    private void scheduleNext() {
      synchronized (queueLock) {
        // (0) Angehalten
        if (paused)
          return;
        // (1) Feststellen, was der nächste Task ist
        ScheduledTask nextTask = null;
        Signal idleToken = null;
        boolean hasCurrent = current != null;
        boolean currentIsIdle = hasCurrent && current.mode == ExecutionMode.BackgroundIdle;
        // 1.1 Vordergrund-Tasks haben Vorrang
        if (uiQueue.size() > 0) {
          // Läuft noch ein anderer Task?
          if (hasCurrent && !currentIsIdle)
            return;
          // A report that is already being started takes over the remaining queue itself.
          if (dispatching)
            return;
          while (uiQueue.size() > 0) {
            nextTask = uiQueue.get(0);
            if (nextTask.state != TaskState.Started)
              uiQueue.remove(0);
            else {
              if (nextTask.isNonBlockingBackground()) {
                if (currentIsIdle) {
                  idleToken = current.getDoneSignal();
                  current.cancel();
                  // Timeout 0: if the idle task has not yet ended, scheduling is tried again later
                  // instead of blocking while holding the lock.
                  if (!idleToken.await(0)) {
                    // Später nochmal versuchen
                    postDispatch();
                    return;
                  }
                }
                current = nextTask;
                uiQueue.remove(0);
                nextTask.state = TaskState.Executed;
                if (nextTask.isUiMode())
                  nextTask.startUi();
                else
                  nextTask.startIdle();
              } // if
              else {
                // dispatching is only reset by stopAll, so no second report starts until the first
                // has ended.
                dispatching = true;
                try {
                  ParoleActivity.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      dispatchLoop();
                    }});
                  dispatching = true;
                } catch (Exception e) {
                  android.util.Log.e("BaumTask", "Start Bericht", e);
                  postDispatch();
                }
              }
              return;
            }
          } // while
        } // if, ..., Vordergrund-Tasks
        // 1.2 Sonst Idle-Tasks im Hintergrund
        if (current != null)
          return;
        // An active idle blocker holds back every idle task.
        if (hasExecutingIdle())
          return;
        while (idleTasks.size() > 0) {
          nextTask = idleTasks.remove(0);
          if (nextTask.state != TaskState.Started)
            continue;
          else {
            current = nextTask;
            nextTask.state = TaskState.Executed;
            nextTask.startIdle();
          }
          break;
        } // while
      } // synchronized
    } // scheduleNext
    
    
    /** Entfernt den Task aus den Listen */
    void finishTask(ScheduledTask task) {
      if (!isValid(task))
        return;
      synchronized (queueLock) {
        // finishTask may be called for the same task more than once; the remove calls then find
        // nothing.
        task.state = TaskState.Finished;
        // Current zurücksetzen
        if (task == current)
          current = null;
        // Aus der Liste seines Modus entfernen
        switch (task.mode) { 
        case UIBlocking:
        case BackgroundNonBlocking:
        case UINonBlocking:
        case BackgroundBlocking: uiQueue.remove(task); break;
        case BackgroundIdle: idleTasks.remove(task); break;
        case BackgroundLoop: runningTasks.remove(task); break;
        case IdleBlocker: idleBlockers.remove(task); break;
        default: break;
        } // switch
      } // synchronized
      // Every task end triggers the next scheduling run on the serial executor.
      postDispatch();
    } // finishTask
    

    /** Bricht die laufenden Hintergrund-Schleifen ab */
    public void cancelRunning() {
      synchronized (queueLock) {
        for (ScheduledTask toCancel : runningTasks)
          toCancel.cancel();
      } // synchronized 
    } // cancelRunning
    
    
    /** Feststellen, ob gerade ein Idle-Blocker aktiv ist */
    private boolean hasExecutingIdle() {
      // Java locks can be re-entered, so calling this while queueLock is held is allowed.
      synchronized (queueLock) {
        for (ScheduledTask task : idleBlockers) {
          if (task.state == TaskState.Executed)
            return true;
        }
      } // synchronized
      return false;
    } // hasExecutingIdle
    
  } // class TaskScheduler
  
} // class ScheduledTask
