package com.JalnoVo.Parole.Android.Attach;

import android.os.Handler;
import android.os.Looper;

import core.app.threads.Step;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads a list in the background: the steps from createTask fill list, one after the other; then
 * the shown list takes its content on the main thread and onFinished is called. A new start
 * makes the results of an earlier run void.
 */
abstract class ShareLoader<T>
{
    /** Filled by the steps; read it only from them. */
    final ArrayList<T> list = new ArrayList<T>();
    private final List<T> shown;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private volatile int generation;

    ShareLoader(List<T> shown)
    {
        this.shown = shown;
    }

    /** The first step of a run. */
    protected abstract Step createTask();

    /** Called once a run's result is shown. */
    protected void onFinished()
    {
    }

    public void start()
    {
        final int run;
        synchronized (this)
        {
            run = ++generation;
        }
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final ArrayList<T> result;
                synchronized (list)
                {
                    if (run != generation) return;
                    list.clear();
                    for (Step step = createTask(); step != null; step = step.next())
                    {
                        if (run != generation) return;
                    }
                    result = new ArrayList<T>(list);
                }
                mainThread.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (run != generation) return;
                        shown.clear();
                        shown.addAll(result);
                        onFinished();
                    }
                });
            }
        }, "ShareLoader").start();
    }
}
