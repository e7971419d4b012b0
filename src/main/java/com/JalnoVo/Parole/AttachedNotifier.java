package com.JalnoVo.Parole;

import app.threads.Signal;

/**
 * Tells a vault's listeners about changes from a background thread; its signal is set whenever it
 * has nothing left to tell.
 */
public class AttachedNotifier {

	private final Signal  idle= new Signal( true );
	private volatile boolean  stopped;

	public Signal getSignal() {
		return idle;
	}

	/** Runs task for the listeners, unless the notifier was stopped. */
	public void post( Runnable task ) {
		if( stopped || task == null ) return;
		idle.reset();
		try {
			task.run();
		} finally {
			idle.set();
		}
	}

	public void stop() {
		stopped= true;
		idle.set();
	}

	public boolean isStopped() {
		return stopped;
	}
}
