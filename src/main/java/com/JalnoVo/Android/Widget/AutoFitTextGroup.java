/*
 * A FrameLayout that keeps one shared text size per group name for the AutoFitText views nested
 * inside it. Each view reports the size it fitted through fitText, and the matching SizeGroup
 * records it. The group takes the smallest live request, clamped to this layout's bounds. When
 * that shared size changes, the other members are told to re-fit. Members are held weakly and
 * dropped once collected or moved under another group.
 */
package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class AutoFitTextGroup extends FrameLayout {
	
	private HashMap<String, SizeGroup> groups = new HashMap<String, SizeGroup>();
	private float minTextSize = 5.0f;
	private float maxTextSize = Float.MAX_VALUE;
	
	/**
	 * Creates a new AutoFitTextGroup
	 */
	public AutoFitTextGroup(Context context) {
		this(context, null);
	}

	/**
	 * Creates a new AutoFitTextGroup
	 */
	public AutoFitTextGroup(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Creates a new AutoFitTextGroup
	 */
	public AutoFitTextGroup(Context context, AttributeSet attrs, int defStyle) {
		
		super(context, attrs, defStyle);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableAttributes.AutoFitTextGroup, defStyle, 0);
		
		minTextSize = a.getDimension(StyleableAttributes.AutoFitTextGroup_minTextSize, minTextSize);
		maxTextSize = a.getDimension(StyleableAttributes.AutoFitTextGroup_maxTextSize, maxTextSize);
		
		a.recycle();

		// The minimum is at least 5, and a maximum below it falls back to unbounded, so the clamp
		// range is never empty.
		minTextSize = Math.max(5.0f, minTextSize);
		if (maxTextSize < minTextSize) maxTextSize = Float.MAX_VALUE;

	}
	
	float fitText(String groupName, AutoFitText view, float textSize) {

		// Null and empty names share one group.
		groupName = keyOf(groupName);
		
		SizeGroup group = groups.get(groupName);
		if (group == null) {
			group = new SizeGroup();
			groups.put(groupName, group);
		}
		
		return group.updateSize(view, textSize);
	}

	private String keyOf(String groupName) {
		
		return groupName == null ? "" : groupName;
	}
	
	private class SizeGroup {

		private ArrayList<GroupEntry> entries = new ArrayList<GroupEntry>();
		private float size;
		
		public float updateSize(AutoFitText view, float textSize) {
			
			if (view == null) return 0;
			
			// Negative requests are stored as 0.
			textSize = Math.max(textSize, 0);
			
			GroupEntry entry = findEntry(view);
			// An unchanged request from a known view returns the current shared size without
			// recomputing.
			if (entry == null) {
				entry = new GroupEntry(view, textSize);
				entries.add(entry);
			} else if (entry.requestedSize == textSize)
				return size;
			else
				entry.requestedSize = textSize;
			
			pruneDetached();
			
			float newSize = largestRequest();
			// For example, live requests 30, 24 and 40 with bounds 5 to unbounded give 24.
			newSize = Math.max(minTextSize, Math.min(maxTextSize, newSize));
			if (newSize == size) return size;
			
			size = newSize;

			boolean changed = false;
			// The caller gets size as the return value, so only other members are notified; each
			// reads it again on its next fit.
			for (GroupEntry current : entries) {
				if (current == entry) continue;
				
				view = current.viewRef.get();
				if (view == null) continue;
				
				changed = true;
				view.setGroupSize(size);
			}
			
			if (changed) invalidate();
			return size;
		}

		private void pruneDetached() {
			
			for (int i = 0; i < entries.size(); ) {
				AutoFitText view = entries.get(i).viewRef.get();
				// An entry is removed when its view was collected, or when that view's nearest
				// ancestor group is no longer this one.
				if (view == null || view.getGroup() != AutoFitTextGroup.this)
					entries.remove(i);
				else
					i++;
			}
		}

		// returns the smallest size requested by a live entry, or -1 if none
		private float largestRequest() {
			
			float largest = -1;
			for (GroupEntry entry : entries) {
				if (entry.viewRef.get() == null) continue;
				if (largest < 0 || largest > entry.requestedSize) largest = entry.requestedSize;
			}
			
			return largest;
		}

		private GroupEntry findEntry(AutoFitText view) {
			
			for (GroupEntry entry : entries) {
				if (entry.viewRef.get() == view) return entry;
			}
			
			return null;
		}

	}
	
	private class GroupEntry {
		/**
		 * The weak reference alone does not keep a member view reachable.
		 */
		private WeakReference<AutoFitText> viewRef;
		private float requestedSize;
		
		public GroupEntry(AutoFitText view, float textSize) {
			viewRef = new WeakReference<AutoFitText>(view);
			requestedSize = textSize;
		}
	}

}
