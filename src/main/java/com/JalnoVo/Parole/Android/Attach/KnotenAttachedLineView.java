/*
 * Shows the attachments of one Knoten as thumbnails in a LazyListView, with an empty view and an
 * add button that both open the attach screen. onFinishInflate finds the children and binds the
 * adapter to the shared attachedItems list. setKnoten and refresh may run before that, because the
 * visibility step skips views not yet found. Each refresh reconciles attachedItems with the node's
 * attachment list. A Channels.onReset broadcast for this node, or for all nodes, triggers another
 * refresh.
 */
package com.JalnoVo.Parole.Android.Attach;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.data.ArrayShadowList;
import util.func.AttachCallback;
import app.hydrate.ObjectDomain;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Tools.ParamSizes;
import com.JalnoVo.Android.Widget.BarButton;
import com.JalnoVo.Android.Widget.LazyListAdapter;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Video.R;

import java.util.Objects;

public class KnotenAttachedLineView extends ViewGroup {
	/**
	 * Static, so it applies to every instance: when dispatch returns true for a tap,
	 * openAttachActivity stops there and no screen opens.
	 */
	public static ClickHandlerList<Knoten> attachGuard = new ClickHandlerList<>();

	/**
	 * Binds each AnhangThumb row to its AttachedPair; every row uses the one layout passed at
	 * construction.
	 */
	private class AttachedThumbAdapter extends LazyListAdapter<AttachedPair, AnhangThumb> {
		private int layoutRes;

		public AttachedThumbAdapter(int layoutRes) {
			this.layoutRes = layoutRes;
		}

		@Override protected AttachedPair getItem(AnhangThumb it) {
			return it.getAttached();
		}

		@Override protected int getLayoutId(AttachedPair item) { return layoutRes; }

		@Override
		protected void bind(AnhangThumb attachedThumb, AttachedPair item) {
			attachedThumb.setAttached(item);
		}
	}

	/**
	 * Held as an ObjectDomain reference rather than the node itself; getKnoten resolves it again
	 * on every call.
	 */
	private ObjectDomain.Ref<Knoten> knotenRef;
	private boolean showWhenNull;
	private View rootView;
	LazyListView attachedList;
	/**
	 * Backing list for the adapter, kept in the same order as the node's attachments by
	 * syncAttachedItems.
	 */
	private ArrayShadowList<AttachedPair> attachedItems = new ArrayShadowList<>();
	private View emptyView;
	private BarButton addButton;
	private LazyListView.ScalingUnitResizer unitResizer;
	/* used to measure layout */
	private ParamSizes measureBox = new ParamSizes(1, 1);

	public KnotenAttachedLineView(Context context) {
		super(context);
	}

	public KnotenAttachedLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KnotenAttachedLineView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public Knoten getKnoten() {
		return ObjectDomain.resolve(knotenRef);

	}

	public boolean getShowWhenNull() { return showWhenNull; }

	@Override protected void onFinishInflate() {
		super.onFinishInflate();
		// With no XML children the standard layout is inflated as the only child; otherwise the
		// declared children serve directly, and the lookups below find the same ids either way.
		if (getChildCount() < 1) {
			rootView = LayoutInflater.from(getContext()).inflate(R.layout.knoten_attached_line_view, this, false);
			addView(rootView);
		} else
			rootView = this;

		// In the layout editor showWhenNull is forced on and setup stops here, so the list,
		// buttons and adapter stay unwired.
		showWhenNull |= isInEditMode();
		if (isInEditMode()) {
			return;
		}

		attachedList = rootView.findViewById(R.id.kalv_attachedList);
		addButton = findViewById(R.id.kalv_btnAdd);
		emptyView = findViewById(R.id.kalv_listeLeer);

		unitResizer = new ScrollPaddingResizer(this, Objects.requireNonNull(
			attachedList), 10, 90, true);
		attachedList.setUnitResizer(unitResizer);
		attachedList.setOnLeerChangeListener(new LazyListView.OnLeerChangeListener() {
			@Override public void onEmptyChanged(boolean leer) {
			}
		});
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				openAttachActivity();
			}
		});
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				openAttachActivity();
			}
		});
		// The adapter is bound to attachedItems before the first refresh, so that refresh fills a
		// list that is already displayed.
		AttachedThumbAdapter attachedThumbs = new AttachedThumbAdapter(R.layout.anhang_thumb_notitle);
		attachedThumbs.setSource(attachedItems);
		attachedList.setItems(attachedThumbs);
		bindSource();
		refresh();
	}

	@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Every visible child is stretched over the full bounds, so children overlap rather than
		// stack.
		int cc = getChildCount();
		for (int i = 0; i < cc; i++) {
			View c = getChildAt(i);
			if (c.getVisibility() != GONE)
				c.layout(0, 0, r - l, b - t);
		}
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int cc = getChildCount();
		// Reset so sizes from the previous pass don't carry over; each visible child is measured
		// with this view's own specs and folded into measureBox.
		measureBox.reset();
		for (int i = 0; i < cc; i++) {
			View c = getChildAt(i);
			if (c.getVisibility() != GONE) {
				c.measure(widthMeasureSpec, heightMeasureSpec);
				measureBox.setFromView(c);
			}
		}
		setMeasuredDimension(measureBox.widthParam.size, measureBox.heightParam.size);
	}

	public void setKnoten(Knoten k) {
		// Setting the node that is already referenced does nothing, so repeated binds don't
		// trigger a refresh.
		if (ObjectDomain.refersTo(k, knotenRef))
			return;

		knotenRef = ObjectDomain.refOf(k);
		refreshAttachments(k);
	}

	/**
	 * Only changes visibility while no node is set; with a node, whether it has attachments
	 * decides.
	 */
	public void setShowWhenNull(boolean showWhenNull) {
		if (this.showWhenNull == showWhenNull)
			return;
		this.showWhenNull = showWhenNull;
		if (getKnoten() == null)
			applyEmptyState(this.showWhenNull);
	}

	public void refresh() {
		refreshAttachments(getKnoten());
	}

	private void refreshAttachments(Knoten k) {
		// With no node, emptiness follows showWhenNull; for example, showWhenNull true and no node
		// shows the empty view and hides the add button.
		boolean empty = k == null ? showWhenNull : k.getAttachments().isEmpty();

		// No node or no attachments clears the list at once; otherwise the reconciliation is
		// enqueued on attachedItems instead.
		if (!syncAttachedItems(k))
			attachedItems.clear();
		applyEmptyState(empty);
	}

	/**
	 * The add button shows only when the empty view is hidden, so both never compete as the only
	 * tap target.
	 */
	private void applyEmptyState(boolean empty) {
		if (emptyView != null)
			emptyView.setVisibility(empty ? VISIBLE : GONE);
		if (addButton != null)
			addButton.setVisibility(empty ? GONE : VISIBLE);
	}

	/** A node reset through Channels.onReset (this node, or all with null) shows again. */
	private void bindSource() {
		Channels.onReset.new ClickHandler(rootView) {
			@Override
			public boolean onClick(Knoten node) {
				if (node == null || node == getKnoten())
					refresh();
				return false;
			}
		};
	}

	private void openAttachActivity() {
		Knoten k = getKnoten();
		// Guard handlers get the tap first; with no node, and no guard taking the tap, nothing
		// opens.
		if (attachGuard.dispatch(this, k))
			return;
		if (k != null)
			ParoleActivity.startCall(getContext(), ActivityAttach.class, k);
	}

	private boolean syncAttachedItems(final Knoten k) {
		Knoten.AttachmentList attachments = k == null ? null : k.getAttachments();
		if (attachments == null || attachments.size() < 1)
			return false;

		final Knoten.AttachmentList al = attachments;
		// Walks the attachments in order and keeps attachedItems aligned by identity. A missing
		// attachment is inserted at i, one found further on is moved with moveRange, and the tail
		// past the attachment count is dropped. Example: items [A] and attachments [B, A] insert B
		// at 0, giving [B, A], then find A at 1 and remove nothing.
		attachedItems.enqueue(new AttachCallback() {
			@Override
			public void run() {
				for (int i = 0; i < al.size(); i++) {
					Knoten.Attachment a = al.get(i);
					int pos = indexOfAttached(i, a);
					if (pos < i)
						attachedItems.add(i, new AttachedPair(k, a));
					else if (pos > i)
						attachedItems.moveRange(pos, i, false);
				}
				for (int i = attachedItems.size() - 1;
						 i >= al.size(); i--)
					attachedItems.remove(i);
			}

			private int indexOfAttached(int startAt, Knoten.Attachment a) {
				// Searches only from startAt, because positions before it already match; -1 makes
				// the caller insert.
				for (int i = startAt; i < attachedItems.size(); i++)
					if (attachedItems.get(i).anhang == a)
						return i;
				return -1;
			}
		});

		return true;
	}
}
