package com.JalnoVo.Parole.Android.Tools;

import android.content.Context;
import android.content.res.Resources;

import app.hydrate.WrappedList;

import com.JalnoVo.Android.Tools.UndoDialogFragment;
import com.JalnoVo.Parole.Android.ExecutionMode;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.TokenSelection;
import com.JalnoVo.Video.R;

/** Remember a list of Knoten that are to be acted upon
 *  after a short delay (Undo notice) 
 */
public class BatchActionPrompter
{
	private Context context;
	private WrappedList<Knoten> items = new WrappedList<Knoten>();
	private BatchPromptTask task;
	
	public BatchActionPrompter(Context context)
	{
		super();
		new TokenSelection();
		this.context = context;
	}
	
	protected void onItemsAdded(WrappedList<Knoten> items) {}
	
	protected void onFinished(WrappedList<Knoten> items) {}
	
	protected void onFailed(WrappedList<Knoten> items) {}
	
	/** Add items to batch. */
	public void addItem(Knoten item)
	{
		if(item == null) return;
		// Items added after start() are dropped silently, since the task iterates the list in the
		// background.
		if(task != null) return;		// processing has started
		
		items.add(item);
	}
	
	public BatchActionPrompter(Context context, WrappedList<Knoten> _items)
	{
		this(context);
		
		if(_items == null) return;
		// Null lists are ignored; an empty list leaves start() returning false.
		items.appendAll(_items);
	}
	
	public BatchActionPrompter(Context context, Knoten _item)
	{
		this(context);
		
		addItem(_item);
	}
	
	/** Start background task that prepares the action.
	  * 
	  * <b>onFinished</b> (or onFailed) is called once the undo notice closes. 
	  */
	public boolean start()
	{
		if(task != null) return false;
		// An empty batch never schedules a task.
		if(items.size() < 1) return false;
		task = new BatchPromptTask();
		task.attach();
		return true;
	}
	
	private class BatchPromptTask extends ScheduledTask
	{
		private TokenSelection selection = new TokenSelection();
		private IdleLock helper;
		private int count;			// number of selected items
		
		public BatchPromptTask() { super(ExecutionMode.BackgroundNonBlocking); }
		
		@Override
		protected void doWork()
			{
			// Run selector on all items collecting number of items
			for(Knoten anten : items) { selection.add(anten); }

			// No change means count stays 0, which onUiDone uses as its skip signal.
			if(!selection.prepare()) return;		// no changes - no need to continue
			
			count = selection.count();
			// helper stays null in this case, so onUiDone must return before the listener is
			// built.
			if(count < 1) return;
			
			helper = new IdleLock();
			helper.setBlocking(true);
			}
			
		@Override
		protected void onUiDone()
			{
			if(count < 1) return;		// no selection - no need to continue
			
			Resources resources = context.getResources();
			// count is passed twice: once to pick the plural form, once as the format argument,
			// e.g. 3 gives the "3 items" form.
			String tokenInfo = resources.getQuantityString(R.plurals.kd_msg_multiKnoten, count, count);
			// Called on the UI thread, before the undo notice is shown.
			onItemsAdded(items);
			UndoDialogFragment undoHelper = new UndoDialogFragment();
			undoHelper.setMessage(tokenInfo);
			undoHelper.setListener(new UndoDialogFragment.UndoListener()
				{
				@Override
				public void onTimeout() { selection.commit(); BatchActionPrompter.this.onFinished(items); helper.setBlocking(false); }		// timed out (not undone)
		
				@Override
				public void onUndo() { selection.revert(); BatchActionPrompter.this.onFailed(items); helper.setBlocking(false); }				// user wanted to undo
				});
				
			undoHelper.show(context);
			}
		}
}
