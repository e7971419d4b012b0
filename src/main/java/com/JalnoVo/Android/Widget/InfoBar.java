package com.JalnoVo.Android.Widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import app.ui.RotationTracker;
import com.JalnoVo.Android.Tools.DialogActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * a layout which displays the views as slots at the bottom, switching through the views
 * queued in each slot
 */
public class InfoBar extends ViewGroup 
{
	private OnSlotsChangedListener slotsChangedListener;
	
	/** a reusable measure spec, corresponding to the width of a block */
	private int blockWidthSpec = MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY);
	/** a reusable measure spec, corresponding to the height of a block */
	private int blockHeightSpec = MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY);
	/** a map from view to corresponding block  */
	private HashMap<View, Block> blockByView = new HashMap<View, Block>();
	/** a list of all blocks known to us */
	private ArrayList<Block> blocks = new ArrayList<Block>();
	/** a list of all slots currently in use */
	private ArrayList<Slot> slots = new ArrayList<Slot>();
	/** a list of currently unused slots. If slots gets resized this list will grow and shrink */
	private ArrayList<Slot> spareSlots = new ArrayList<Slot>();
	
	/**
	 * A live read-only view of blocks. Later changes to blocks show through it.
	 */
	private List<Block> readOnlyBlocks = Collections.unmodifiableList(blocks);
	
	/**
	 * A live read-only view of slots. Callers see slots as they are added or removed.
	 */
	private List<Slot> readOnlySlots = Collections.unmodifiableList(slots);

	/** dp-factor */
	private float density = 1f;
	/** height of a block,
	 * this is in actual device pixels 
	 */
	private int blockHeightPx = 50;
	/** width of a block, 
	 * this is in actual device pixels 
	 */
	private int blockWidthPx = 320;
	
	/** whether the bar takes up height in onMeasure. Set by setVisible() and 
	 * whenever the view is VISIBLE */
	private boolean shown = true;
	
	public static interface InfoBarCallback
	{
		public boolean isDone();
		public boolean isBusy();
		public void reset();
	}
	
	/** define to get notified of InfoBar slot-count changes. You will have to call
	 * assignFreeBlocks() or moveToBestSlot() as needed.
	 */
	public static interface OnSlotsChangedListener 
	{
		void onSlotsChanged(InfoBar infoBar, int oldCount, int newCount);
	}
	
	/** the constructor that LayoutInflater calls */
	public InfoBar(Context context, AttributeSet attrs)
	{ this(context, attrs, 0);
	} //InfoBar
	
	/** registers with a hosting DialogActivity */
	public InfoBar(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		if(context instanceof DialogActivity)
			((DialogActivity)context).setInfoBar(this);
	} //InfoBar
	
	/**
	 * A new visible child goes into the first empty slot, or is set to GONE when no slot is empty.
	 * A child that is already in blockByView keeps its existing Block.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) 
	{
		super.addView(child, index, params);
		if(child == null) return;
		Block block = blockByView.get(child);
		if(block != null) return;

		// The Block constructor adds itself to blocks and blockByView, so the view is registered
		// before any slot logic runs.
		block = new Block(child);
		int inVisibility = child.getVisibility();
		if(child.getVisibility() == View.VISIBLE)
		{
			for(Slot slot: slots)
			{
				if(!slot.isEmpty()) continue;
				slot.addBlock(block);
				// A slotted block hides to GONE when its slot takes it off screen.
				block.savedVisibility = View.GONE;
				return;
			}
			// There is no free slot, so the child stays hidden until assignFreeBlocks or
			// moveToSlot places it.
			child.setVisibility(View.GONE);
			inVisibility = View.GONE;
		} //if visible
		block.savedVisibility = inVisibility;
	} //addView(3x)
	
	/** @return a read-only list of all blocks created so far. */
	public List<Block> getBlocks() 
	{ return readOnlyBlocks;
	} //getBlocks
	
	/**
	 * @return the onSlotsChangedListener
	 */
	public OnSlotsChangedListener getOnSlotsChangedListener() 
	{ return slotsChangedListener;
	} //getOnSlotsChangedListener
	
	/** @return a list of all Slots (consider this a read-only list) */
	public List<Slot> getSlots() 
	{ return readOnlySlots; 
	} //getSlots
	
	@Override
	protected void onAttachedToWindow() 
	{
		// Scales the 320x50 dp block to pixels. At density 2 this gives 640x100 px and exact specs
		// to match. With no metrics or a density of 0, the 1x defaults stay.
		DisplayMetrics dm = RotationTracker.getDisplayMetrics(this);
		if(dm != null)
		{
			float newD = dm.density;
			if(newD > 0f)
			{
				density = newD; 
				blockWidthPx = (int)(density * 320); 
				blockHeightPx = (int)(density * 50);
				blockWidthSpec = MeasureSpec.makeMeasureSpec(blockWidthPx, MeasureSpec.EXACTLY);
				blockHeightSpec = MeasureSpec.makeMeasureSpec(blockHeightPx, MeasureSpec.EXACTLY);
			} //if density
		} //if dm
		super.onAttachedToWindow();
	} //onAttachedToWindow
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
	{
		int count = getChildCount();
		int h = bottom - top - getPaddingBottom();
		bottom = h;
		// Every block sits in a single row at the bottom, inside the bottom padding.
		top = h - blockHeightPx;
		int width = right - left;
		int atX;
		int spacerSpace;

		int activeCount = 0;
		for(Slot slot: slots)
		{ 
			if(!slot.hasQueued()) continue;
			activeCount++;
		} //for slot
		
		// Spacing is shared evenly around the active slots. With width 1000, blocks of 320 and 2
		// active slots, (1000-640)/3 = 120, so slot 0 starts at x=120 and slot 1 at 560. Negative
		// space clamps to 0.
		spacerSpace = width - (blockWidthPx * activeCount);
		spacerSpace = Math.max(0, spacerSpace/(activeCount+1));
		
		for(int i = 0; i < count; i++)
		{
			// Children without an attached slot are laid out past the right edge, out of view.
			atX = width; //right;
			View child = getChildAt(i);
			Block block = findBlock(child);
			Slot slot = block.getSlot();
			if((slot != null) && (slot.isAttached()))
			{
				// Position uses slot.index, not the count of active slots. An empty slot with a
				// lower index still leaves a gap.
				atX = spacerSpace + ((blockWidthPx+spacerSpace) * (slot.index));
			} //if slot 

			child.layout(atX, top, atX+blockWidthPx, bottom);
		} //for children
	} //onLayout

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		int height = getPaddingTop() + getPaddingBottom();
		int width = getDefaultSize(blockWidthPx, widthMeasureSpec);
		// shown only ever turns true here. Only setVisible(false) clears it, and then the bar
		// measures 0 high.
		shown |= (getVisibility() == View.VISIBLE);
		if(shown) height += blockHeightPx;
		else height = 0;
		
		// Stale blocks are dropped first so the loop below only meets blocks of current children.
		removeDetached();
		int count = getChildCount();
		for(int i = 0; i < count; i++)
		{
			boolean visible;
			View child = getChildAt(i);
			Block block = findBlock(child);
			
			if(child.getVisibility() == View.GONE) continue;
			visible = (child.getVisibility() == View.VISIBLE);
			if(((block.getSlot() == null) || (block.getSlot().getIndex() < 0)) && visible)
			{
				Log.w("InfoBar", "visible");
			} //if 
			child.measure(blockWidthSpec, blockHeightSpec);
		} //for each child
		
		super.setMeasuredDimension(width, height);
	} //onMeasure

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// One slot fits per whole block width, for example 1000/320 = 3 slots.
		int slotCount = w / blockWidthPx;
		int oldCount = slots.size();
		if(slotCount == oldCount) return;
		if(slotCount < oldCount)
		{
			// Slots are removed from the end, so the slots still in use keep indices
			// 0..slotCount-1.
			for(int i = oldCount-1; i >= slotCount; i--)
			{
				Slot slot = slots.remove(i);
				// The slot goes to spareSlots before deactivate(), because deactivate derives its
				// negative index from spareSlots.size().
				spareSlots.add(slot);
				slot.deactivate();
			} //for slot
		}
		else
		{
			int spareCount = spareSlots.size();
			for(int i = oldCount; i < slotCount; i++)
			{
				if(spareCount > 0)
				{
					// Spares are reused last-in first. activate() runs after slots.add because it
					// takes its index from slots.size().
					Slot slot = spareSlots.remove(--spareCount);
					slots.add(slot);
					slot.activate();
				} //if spare
				else slots.add(new Slot(i));
			} //for slot
		} //else
		
		// A listener replaces the automatic assignFreeBlocks. It must place free blocks itself.
		if(slotsChangedListener != null)
			slotsChangedListener.onSlotsChanged(this, oldCount, slotCount);
		else assignFreeBlocks();
	} //onSizeChanged

	/** @param slotsChangedListener the onSlotsChangedListener to set */
	public void setOnSlotsChangedListener(OnSlotsChangedListener slotsChangedListener) 
	{ this.slotsChangedListener = slotsChangedListener;
	} //setOnSlotsChangedListener

	/**
	 * @param visible
	 */
	public void setVisible(boolean visible) 
	{
		// Uses INVISIBLE rather than GONE. The height collapses through shown=false in onMeasure.
		setVisibility(visible ? VISIBLE : INVISIBLE);
		shown = visible;
		requestLayout();
	} //setVisible
	
	/** remove blocks from list whose root view has been removed */
	public void removeDetached()
	{
		int i = 0;
		while( i < blocks.size())
		{
			Block block = blocks.get(i);
			// i only advances when the block is kept, because detach removes it from blocks and
			// shifts the next block into i.
			if(block.detach()) continue;
			else i++;
		} //while(blocks)
	} //removeDetached
	
	/** find the Block that some view is wrapped in
	 * @param view to find
	 * @return the Block for the view given, or null if the view doesn't have one
	 */
	public Block getBlockFor(View view)
	{
		if(view == null) return null;
		Block block = blockByView.get(view);
		return block;
	} //getBlockFor
	
	/** inflate a layout resource as a new child and return its block
	 * @param resource the layout to inflate
	 */
	public Block inflateBlock(int resource)
	{
		Context context = getContext();
		if(!(context instanceof Activity)) return null;
		LayoutInflater li = ((Activity)context).getLayoutInflater();
		if(li == null) return null;
		View view = li.inflate(resource, this, false);
		addView(view);
		return getBlockFor(view);
	} //inflateBlock

	private Block findBlock(View view)
	{
		Block block;
		if(view == null)  return null;
		block = blockByView.get(view);
		// An unknown view gets a new Block, and creating it registers the view in blocks and
		// blockByView.
		if(block == null) block = new Block(view);
		return block;
	} //findBlock
	
	/** move blocks that have no slot into slots */
	public void assignFreeBlocks()
	{
		// With no slots, free blocks keep a null slot.
		if(slots.size() < 1) return;
		for(Block block : blocks)
		{
			if(block.getSlot() != null) continue;
			block.moveToBestSlot();
		} //for each free block
	} //assignFreeBlocks

	/** a position in the bar that shows one block of its queue at a time */
	public class Slot
	{
		/** the block being animated out */
		private Block frontBlock;
		/** if true, no blocks will be shown automatically, not even the first */
		private boolean held;
		/** the animation that hides the old block */
		private Animation outAnimation;
		/** the animation that shows the new block */
		private Animation inAnimation;
		/** the blocks queued up to be displayed */
		private ArrayList<Block> queue = new ArrayList<Block>();
		private Animation.AnimationListener animationListener = new Animation.AnimationListener() 
		{
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				// The transition ends only on the in-animation. The end of the out-animation is
				// ignored.
				if(animation != Slot.this.inAnimation) return;
				Slot.this.inAnimation = null;
				Slot.this.outAnimation = null;
				
				// The old block takes its saved visibility and the new front is forced visible.
				frontBlock.setViewVisible(false);
				Block block = getFrontBlock();
				if(block != null) block.setViewVisible(true);
				frontBlock = null;
			} //onAnimationEnd
		}; //Animation.AnimationListener
		/** the slot's position. Negative while the slot is unused.
		 */
		int index;
		
		Slot(int index)
		{
			this.index = index;
		} //Slot 

		/** stop a running transition and show the front of the queue */
		private void cancelAnimations()
		{
			// A non-null inAnimation marks a running transition. In that state outAnimation is
			// also set and the queue is non-empty.
			if(inAnimation == null) return;
			outAnimation.cancel();
			inAnimation.cancel();
			outAnimation = null;
			inAnimation = null;
			queue.get(0).setViewVisible(true);
			if(frontBlock != null) frontBlock.setViewVisible(false);
			frontBlock = null;
		} //cancelAnimations

		/** check if a specific block is at the front of the queue, or near it while animating
		 * @param block to check for
		 * @return true if it'll be the current (or upcoming) view
		 */
		public boolean canShow(Block block)
		{
			if(block == null) return false;
			boolean ok = true;
			if(index < 0) ok = false;
			else if(held) ok = false;
			else
			{
				int index = queue.indexOf(block);
				if(index < 0) return false;
				// While animating, the upcoming block (queue positions 1-2) also counts as shown.
				// At rest, only position 0 counts.
				if(index > 2) return false;
				if((index > 0) && (inAnimation == null)) ok = false;
			} //else
			
			return ok;
		} //canShow
		
		/** if true, there is at least one queued view (use this to determine whether this
		 * slot should be visible)
		 * @return true if there is at least one queued view
		 */
		public boolean hasQueued()
		{
			if(index < 0) return false;
			if(queue.size() <= 0) return false;
			if(held) return false;
			return true;
		} //hasQueued
		
		/** animate the transition from one block to the next, in queue for this
		 * slot. 
		 */
		public void advance()
		{
			Block newBlock;
			if(queue.size() < 1) return;
			// A held slot is first released and shows its current front without animating.
			if(held) { held = false; queue.get(0).setViewVisible(true); return; }
			if(queue.size() < 2) return;
			cancelAnimations();
			
			// fade out the old view, and fade in the new view
			frontBlock = queue.get(0);
			newBlock = queue.get(1);
			Animation a = AnimationUtils.loadAnimation(getContext(), AnimationResIds.infoblock_ein_init);
			newBlock.view.startAnimation(a);
			bringChildToFront(newBlock.view);
			
			requestLayout();
			invalidate();
			// Rotates the queue: the old front moves to the back, and newBlock becomes position 0.
			queue.remove(0);
			queue.add(frontBlock);
			outAnimation = AnimationUtils.loadAnimation(getContext(), AnimationResIds.infoblock_aus);
			inAnimation = AnimationUtils.loadAnimation(getContext(), AnimationResIds.infoblock_ein);
			inAnimation.setAnimationListener(animationListener);
			
			newBlock.setViewVisible(true);
			frontBlock.view.startAnimation(outAnimation);
			newBlock.view.startAnimation(inAnimation);
		} //advance
		
		/** reactivate a spare slot as the last slot in use */
		public void activate()
		{
			// Takes the last position, so the slot must already be appended to slots.
			index = slots.size() - 1;
			if(queue.size() <= 0) return;
			if(held) return;
			queue.get(0).setViewVisible(true);
		} //activate

		/** deactivate this slot when it is moved to the spare slots
		 */
		void deactivate()
		{
			cancelAnimations();
			// Gives -1, -2, and so on by spare position, keeping index negative while unused.
			index = -spareSlots.size();
			if(queue.size() > 0) queue.get(0).setViewVisible(false);
		} //deactivate

		/** @return this slot's index */
		public int getIndex() 
		{ return index;
		} //getIndex
				
		/** tell the bar to use this slot for a specific block. 
		 * if you pass in null, the method will return false.
		 * if the method returns false, it did not do anything.
		 * @param block to show in this slot. block must already be in the queue
		 * @return true if the operation worked, false if it didn't 
		 */
		public boolean showBlock(Block block)
		{
			if(index < 0) return false;
			if(block == null) return false;
			int index = queue.indexOf(block);
			if(index < 0) return false;

			if(held)
			{
				held = false;
				// force the view to the top of the queue
				if(index < 0)
				{
					queue.remove(index);
					queue.add(0, block);
				} //if
				block.setViewVisible(true);
			} //if held
			else if(index < 1) return true;
			
			cancelAnimations();
			// The target is moved to position 1 so advance() brings it to the front.
			if(index > 1)
			{
				queue.remove(index);
				queue.add(1, block);
			} //if

			advance();
			return true;
		} //showBlock

		/** @return true if this slot is being used */
		public boolean isAttached()
		{ return (index >= 0);
		} //isAttached
		
		/** remove a specific block from the queue
		 * @param block to remove
		 * @return true if the method worked, false if not
		 */
		boolean removeBlock(Block block)
		{
			if(block == null) return false;
			int index = queue.indexOf(block);
			if(index < 0) return false;
			boolean wasAnimating = (inAnimation != null);

			// Removing the current front or the outgoing block mid-transition first settles the
			// animation.
			if(wasAnimating && (index < 1)) cancelAnimations();
			else if(wasAnimating && (block == frontBlock)) cancelAnimations(); 
			
			queue.remove(index);
			block.slot = null;
			requestLayout();
			
			// After the front is removed, the next queued block is revealed, but only in an
			// attached slot that is not held.
			if((index <= 0) && (queue.size() >= 1) && (this.index >= 0) && !held) 
			{ 
				queue.get(0).view.setVisibility(VISIBLE); 
				held = false;
			} //if
			return true;
		} //removeBlock

		/** hide the front block, or advance to the next one if there is one */
		public void holdBlock(Block block)
		{
			if(held) return;
			if(index < 0) return;
			if(block == null) return;
			// Only the current front block can be held.
			if(queue.indexOf(block) != 0) return;
			
			// With other blocks queued, holding rotates to the next one instead of blanking the
			// slot.
			if(queue.size() > 1) advance();
			else 
			{
				held = true;
				block.setViewVisible(false);
			} //else
		} //holdBlock

		/** add a block to this slot
		 * @param block to add
		 */
		void addBlock(Block block)
		{
			block.slot = this;
			// A held slot puts the new block in front and releases the hold, so the new block
			// shows at once.
			if(held)
			{ 
				queue.add(0, block); 
				held = false;
			} //if held
			else 
			{
				queue.add(block);
				// Only the first block of an idle queue becomes visible. Later blocks wait for
				// advance().
				if(queue.size() > 1) return;
			} //else
			if(index < 0) return;

			block.view.setVisibility(VISIBLE);
			requestLayout();
			invalidate();
		} //addBlock

		/** @return true if this slot is empty*/
		public boolean isEmpty()
		{
			return (queue.size() < 1);
		} //isEmpty

		Slot lessLoaded(Slot other)
		{return (queue.size() <= other.queue.size()) ? this : other;
		} //lessLoaded

		/** returns the 'current' block for the slot, which may not be the visible one if
		 * we're currently animating out of the last view, and into the next view.
		 * @return the first element in the queue, if there is such an element
		 */
		public Block getFrontBlock()
		{
			return (queue.size() > 0) ? queue.get(0) : null;
		} //getFrontBlock
	} //Slot
	
	/** references to views which are managed by an InfoBar. A block can be listed in 
	 * one slot's queue; only the front of that queue is shown.
	 */
	public class Block
	{
		/** the reference to our current view */
		public View view;
		/** our currently associated Slot, if any, or null */
		private Slot slot;
		/** the visibility our view gets when the slot hides it */
		private int savedVisibility;
		
		Block(View view)
		{
			this.view = view;
			blocks.add(this);
			blockByView.put(view, this);
		} //Block

		/** attempt to detach this block's view from the infobar
		 * @return false if the view is still there, true if it isn't
		 */
		boolean detach()
		{
			// A block is kept while its view is still a child of this bar.
			if(view.getParent() == InfoBar.this) return false;
			if(slot != null) slot.removeBlock(this);
			blocks.remove(this);
			blockByView.remove(view);
			return true;
		} //detach
		
		/** @return our slot */
		public Slot getSlot() 
		{return slot;
		} //getSlot

		/** @return true if we have a slot that can show us as its current or upcoming block
		 */
		public boolean isShown()
		{
			return (slot != null) && slot.canShow(this);
		} //isShown

		public void setShown(boolean shown)
		{
			if(isShown() == shown) return;
			if((slot == null) || (slot.index < 0)) return;
			if(shown) slot.showBlock(this); 
			else slot.holdBlock(this);
		} //setShown
		
		void setViewVisible(boolean visible)
		{
			if(visible) view.setVisibility(VISIBLE);
			else
			{
				// Hiding restores savedVisibility instead of always using GONE.
				view.setVisibility(savedVisibility);
				requestLayout();
			} //else
		} //setViewVisible
				
		/** move this view to a specific slot
		 * @param newSlot the slot to move to, or null 
		 */
		public void setSlot(Slot newSlot)
		{
			if(this.slot == newSlot) return;
			if(this.slot != null) this.slot.removeBlock(this);
			if(newSlot != null) newSlot.addBlock(this);
		} //setSlot
		
		/** move this view to a specific slot
		 * @param slotIndex the index of the slot to move this to or -1 to remove from slot 
		 * @return the newly associated Slot, or null
		 */
		public Slot moveToSlot(int slotIndex)
		{
			if(slotIndex < 0)
			{
				if(slot != null) slot.removeBlock(this);
				return slot;
			} //if
			if(slotIndex >= slots.size()) return slot;
			if(slot != null) 
			{
				if(slot.index == slotIndex) return slot;
				slot.removeBlock(this);
			} //if
			slots.get(slotIndex).addBlock(this);
			// Returns the slot field, which addBlock has just set.
			return slot;
		} //moveToSlot

		/** move this block into the least loaded slot, unless it already has one */
		public Slot moveToBestSlot()
		{ 
			if(slot != null) return slot;
			if(slots.size() < 1) return null;
			Slot best = slots.get(0);
			for(int i = 0; i < slots.size(); i++)
				best = best.lessLoaded(slots.get(i));
			best.addBlock(this);
			return best;
		} //moveToBestSlot
	} //Block
	
} //InfoBar
