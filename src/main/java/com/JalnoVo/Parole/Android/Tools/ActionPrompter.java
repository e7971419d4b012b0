package com.JalnoVo.Parole.Android.Tools;

import android.content.Context;

import app.hydrate.LazyStream;
import app.hydrate.ObjectDomain;

import com.JalnoVo.Android.Tools.UndoDialogFragment;
import com.JalnoVo.Parole.Android.ExecutionMode;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.TokenSelection;
import com.JalnoVo.Video.R;

/** Remember a list of Knoten that are to be acted upon
 *  after a short delay (Undo notice) 
 */
public class ActionPrompter
{
	private Context context;
	private ObjectDomain.Ref<Knoten> tokens;
	private ObjectDomain.Ref<LazyStream> callback;
	private PromptTask task;
	
	public ActionPrompter(Context context, Knoten tokens, ObjectDomain.Ref<LazyStream> callback)
	{
		super();
		this.context = context;
		this.tokens = ObjectDomain.refOf(tokens);
		this.callback = callback;
	}
	
	protected void onFinished(boolean changed) {}
	
	protected void onFailed(boolean undone) { throw null; }
	
	/** Start background task that prepares the action.
	  * 
	  * <b>onFinished</b> (or onFailed) is called once the undo notice closes. 
	  */
	public boolean start()
	{
		// Each prompter runs at most one task; later calls return false until a new instance is
		// made.
		if(task != null) return false;
		// The constructor wraps the Knoten into a Ref, so this only fails when refOf itself
		// returns null.
		if(tokens == null) return false;
		task = new PromptTask();
		task.attach();
		return true;
	}
	
	private class PromptTask extends ScheduledTask
	{
		private TokenSelection selection = new TokenSelection();
		private IdleLock helper;
		private boolean changed;
		
		public PromptTask() { super(ExecutionMode.BackgroundNonBlocking); }
		
		@Override
		protected void doWork()
			{
			// Runs off the UI thread (BackgroundNonBlocking); only collection and preparation
			// happen here, nothing is committed yet.
			selection.collect(tokens, callback);
			changed = selection.prepare();
			// When nothing changed no IdleLock is created, so onUiDone must check the same flag
			// before touching helper.
			if(!changed) return;		// no changes - no need to continue
			
			helper = new IdleLock();
			// Blocks idle processing until the undo notice closes; both listener branches clear it
			// again.
			helper.setBlocking(true);
			}
			
		@Override
		protected void onUiDone()
			{
			// Same guard as doWork: helper is null on this path.
			if(!changed) return;		// no changes - no need to continue
			
			String tokenInfo = context.getResources().getString(selection.isAttachment() ? R.string.kd_msg_anhang : R.string.kd_msg_knoten);
			UndoDialogFragment undoHelper = new UndoDialogFragment();
			undoHelper.setMessage(tokenInfo);
			undoHelper.setListener(new UndoDialogFragment.UndoListener()
				{
				@Override
				public void onTimeout() { selection.commit(); outer().onFinished(changed); helper.setBlocking(false); }		// timed out (not undone)
	
				@Override
				public void onUndo() { selection.revert(); outer().onFailed(changed); helper.setBlocking(false); }			// user wanted to undo
				});
			
			undoHelper.show(context);			
			}
				
		private ActionPrompter outer() { return ActionPrompter.this; }
	}
}
