/*
 * Lays out children one after another along a horizontal or vertical axis. Children whose weight
 * is 0 or less are fixed and take their measured main-axis size times their scale; the space left
 * over is shared among visible weighted children in proportion to scale times weight. A
 * PanelLayout is built lazily from the current children and dropped whenever children or scales
 * change; it holds per-child sizes and offsets that onMeasure computes and onLayout places. A
 * touch on a RelativePanelSplitter child starts a ResizeSession, after which the panel intercepts
 * the drag and feeds it to a GestureScroller. Each step rewrites the scales of the weighted
 * children on both sides so the splitter follows the finger, also during a fling.
 */
package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.JalnoVo.Android.Tools.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class arranges its children in a scaled row or column, flexibly adapting children
 * to the available space.
 */
public class RelativePanel extends ViewGroup {

    /**
     * Called from onSizeChanged with the main-axis size first, then the raw view width and height.
     */
    public interface PanelSizeListener {
        /**
         * 此方法在面板大小发生变化时由面板调用。
         * @param value 面板在排列方向上的尺寸。
         */
        void onPanelSizeChanged(float value, float width, float height);
    }

    /**
     * Reached only for children registered through addScaleListener, with the child's new
     * main-axis size posted through View.post.
     */
    public interface ScaleListener {
        /**
         * 当面板子视图的尺寸发生变化时，面板将调用此方法。
         */
        void onScaleChanged(float value);
    }

    /**
     * 子视图在此面板中布局的布局参数。
     */
    public static class PanelLayoutParams extends MarginLayoutParams {

        /**
         * 子对象的权重。放置子项时，面板会将可用空间分配给子项，这会影响子项的大小。
         */
        public float weight;

        /**
         * 子项的缩放比例。固定子项按此比例占用其测量尺寸，
         * 加权子项按此比例分配剩余空间。默认值为1。
         */
        public float scale;

        /**
         * 当固定子项的分配尺寸与测量尺寸不同时，子项按此比例
         * 向前偏移被裁去的部分。默认值为0。
         */
        public float drift;

        /* ***** 构造函数 ********************************************************* */

        public PanelLayoutParams(int w, int h, float w0, float s0) {
            // Drift keeps its default of 0 here.
            super(w, h);
            weight=w0;
            scale =s0;
        }

        /**
         * Converted parameters start as weighted (weight 1) at full scale with zero drift, so a
         * plain child shares the leftover space.
         */
        public PanelLayoutParams(LayoutParams l) {
            super(l);
            weight=1.0f;
            scale =1.0f;
        }

        public PanelLayoutParams(Context c, AttributeSet s) {
            super(c, s);
            // Res.styleable.RelativePanel_Layout
            TypedArray a=c.obtainStyledAttributes(
                    s,StyleableAttributes.RelativePanel_Layout);
                // A weight of 0 or less in XML makes the child fixed; missing attributes fall back
                // to weight 1, scale 1 and drift 0.
                weight=a.getFloat(StyleableAttributes.RelativePanel_Layout_layout_weight,1.0f);
                    scale = a.getFloat(StyleableAttributes.RelativePanel_Layout_layout_scale,1.0f);
                    drift = a.getFloat(StyleableAttributes.RelativePanel_Layout_layout_drift,0.0f);
            a.recycle();
        }
    }

    private Axis orientation=Axis.HORIZONTAL;
    /**
     * Scale holders registered by addScaleListener, keyed by child; each new PanelLayout attaches
     * the matching holder to that child's state.
     */
    private HashMap<View, ViewScaleHolder> childScales=new HashMap<>();
    private GestureTracker gestureTracker=new GestureTracker();
    // 解析布局
    private PanelLayout layoutState;
    /**
     * Non-null only while a splitter drag or its fling is active; while it is set, the panel
     * intercepts MOVE events.
     */
    private ResizeSession session;
    /**
     * The splitter that started the current drag; it receives performClick on a tap and
     * performLongClick after the long-press timeout.
     */
    private View pressedView;
    /**
     * Incremented on each drag start so that a delayed long-press check from an earlier press can
     * tell it is stale.
     */
    private int pressCounter=0;
    private RelativePanelSplitter.OnMoveListener splitterMoveListener;
    /**
     * Copy of the last DOWN seen during interception, kept so the scroller can be given the
     * gesture start once the panel takes over the MOVE events; it is recycled whenever it is
     * dropped.
     */
    private MotionEvent pendingDownEvent;
    private PanelSizeListener panelSizeListener;
    /**
     * Set by animateLayout(true) and cleared by every onLayout, which ends the repeating
     * invalidateRunnable.
     */
    private boolean relayoutPending;
    private GestureScroller splitController;
    private GestureScroller.ScrollListener splitControllerListener=
            new GestureScroller.ScrollListener() {
        @Override
        public void onMove() {
            // After release the scroller may keep moving, so each fling frame steps the session
            // again and asks for layout now and once more 30 ms later.
            if (session != null) {
                session.step();
                postDelayed(relayoutRunnable, 30);
                requestLayout();
            }
        }

        @Override
        public void onStop() {
            // finishTouch ends the session only after the scroller has stopped, so this call
            // closes a session that outlived its ACTION_UP.
            finishTouch();
        }

        @Override
        public void start() {

        }
    };

    private Runnable relayoutRunnable=new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };
    private Runnable invalidateRunnable=new Runnable() {
        @Override
        public void run() {
            requestLayout();
            invalidate();
            ViewParent p=getParent();
            if (p == null) {
                return;
            }
            // Reposts itself every 200 ms while relayoutPending stays set and the panel still has
            // a parent.
            if (relayoutPending) postDelayed(invalidateRunnable, 200);
        }
    };

    /* ***** 构造函数 ********************************************************* */
    public RelativePanel(Context context) {this(context, null); }

    public RelativePanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RelativePanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Res.styleable.RelativePanel
        TypedArray a=context.obtainStyledAttributes(
                attrs,StyleableAttributes.RelativePanel);

            // 设置the layout orientation.
            setOrientation(a.getInt(
                    StyleableAttributes.RelativePanel_android_orientation,-1));

        // Recycle the TypedArray so that it can be re-used again.
        a.recycle();

        // 设置其它事物
        splitController=new GestureScroller(context);
        // The scroller reports fling progress and its stop to splitControllerListener.
        splitController.setListener(splitControllerListener);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Dropping the cached layout forces the next measure to rebuild the fixed/weighted
        // partition with the new child included.
        layoutState=null;
        super.addView(child, index, params);
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        // Removing a child invalidates the cached child partition as well.
        layoutState=null;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Any other parameters are converted through generateLayoutParams, which gives weight 1
        // and scale 1.
        return p instanceof PanelLayoutParams;
    }

    @Override
    protected PanelLayoutParams generateDefaultLayoutParams() {
        // Both defaults are weighted at full scale; only the width/height pairing depends on the
        // orientation.
        if (orientation.horizontal)
            return new PanelLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f, 1.0f);
        return new PanelLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f, 1.0f);
    }

    @Override
    public PanelLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new PanelLayoutParams(getContext(), attrs);
    }

    @Override
    protected PanelLayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new PanelLayoutParams(p);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Clearing the flag here stops the repeating invalidateRunnable after this pass.
        relayoutPending=false;
        splitController.tick();

        Axis.IntSize lp =
                orientation.obtainIntSize(r - l, b - t,true);

        if (layoutState==null) layoutState=new PanelLayout();

        // Sizes are recomputed only when the main-axis extent differs from the one the last
        // measure used, so a layout at the measured size reuses the offsets already computed.
        if (layoutState.getTotalSize() != lp.width)
            layoutState.layoutChildren(lp.width);

        for (ChildState child : layoutState.getAllChildren()) {
            if (!child.visible) continue;

            // Each visible child spans from its rounded offset to its rounded offset plus size
            // along the axis, and across the full panel height. Rounding both ends keeps
            // neighbours edge to edge: offsets 0 and 33.3 with size 33.3 give 0..33 and 33..67.
            Axis.IntSize cl =
                    orientation.obtainIntSize(Math.round(child.offset), 0);
            Axis.IntSize cr =
                    orientation.obtainIntSize(Math.round(child.offset + child.measuredSize),lp.height);
            // Positions are worked out with the main axis first and turned back into view x/y
            // order before the child is placed.
            cl.toViewCoordinates();
            cr.toViewCoordinates();
            child.view.layout(cl.width,cl.height,cr.width,cr.height);

            cl.recycleSelf();
            cr.recycleSelf();

            // Only children with a registered ScaleListener have a holder; it compares the new
            // size with the last one and posts a notification on change.
            if (child.scaleHolder != null) {
                // 更新scale holder
                child.scaleHolder.updateScale(child);
            }
        }

        lp.recycleSelf();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The cached layout survives between passes, so measuring reuses the existing
        // fixed/weighted partition until a child or scale change drops it.
        if (layoutState==null) layoutState=new PanelLayout();

        Axis.IntSize as=orientation.measureSpecs(widthMeasureSpec,heightMeasureSpec);
        Axis.IntSize al=orientation.obtainIntSize(widthMeasureSpec,heightMeasureSpec,true),
                cs,ms=null;

        int hMode=View.MeasureSpec.getMode(al.height);
        // First of all, get all children's height specs for (horizontal) panel:
        if (hMode != View.MeasureSpec.EXACTLY) al.height=
                View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
        // Unless the cross size is exact, children are measured unconstrained across the axis.
        cs =al.copy();
        // Fixed children are measured with an unspecified main size so they report their natural
        // extent, which layoutChildren then reads.
        cs.width=View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
        cs.toViewCoordinates();

        // Visibility is refreshed first because both the fixed measurement and the space split
        // skip GONE children.
        for (ChildState child : layoutState.getAllChildren())
            child.updateVisibility();

        for (ChildState child : layoutState.getFixedChildren())
            child.measureIfVisible(cs.width, cs.height);

        // Runs after the fixed children are measured and before the weighted ones, because
        // weighted sizes come from what the fixed children leave.
        layoutState.layoutChildren(as.width);

        for (ChildState child : layoutState.getWeightedChildren()) {
            // A weighted child given no space, for example when fixed children fill the panel, is
            // not measured again and keeps its previous measurement.
            if (child.measuredSize <= 0 || !child.visible)
                continue;

            // Weighted children get an exact size along the main axis.
            ms=al.copy();
            // getPixelSize rounds both ends of the child, so this exact spec matches the span
            // onLayout will give it.
            ms.width = View.MeasureSpec.makeMeasureSpec(
                    child.getPixelSize(), View.MeasureSpec.EXACTLY);
            ms.toViewCoordinates();

            child.view.measure(ms.width, ms.height);
            ms.recycleSelf();
        }

        // With a non-exact cross spec, the panel takes the tallest child measured in this pass and
        // an AT_MOST bound caps it; children of 40 and 60 under AT_MOST 50 give 50.
        if (hMode!=View.MeasureSpec.EXACTLY) {
            int h=0;
            for (ChildState child : layoutState.getAllChildren()) {
                if (!child.visible)
                    continue;
                // Weighted children with no space were not measured in this pass, so their old
                // heights are left out.
                if (child.isFixed() || child.measuredSize > 0) {
                    Axis.IntSize ci = orientation.measureView(child.view);
                    h = Math.max(h,ci.height);
                    ci.recycleSelf();
                }
            }

            if (hMode == View.MeasureSpec.UNSPECIFIED) as.height = h;
            else as.height = Math.min(h,as.height);
        }

        as.toViewCoordinates();
        setMeasuredDimension(as.width, as.height);

        // Splitter scrolling extents follow the measured size.
        splitController.xSpring.setExtent(as.width);
        splitController.ySpring.setExtent(as.height);

        as.recycleSelf();
        al.recycleSelf();
        cs.recycleSelf();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Listeners receive the main-axis size as the value, so a vertical panel reports its
        // height there.
        Axis.IntSize size=orientation.obtainIntSize(w, h, true);
        if (panelSizeListener != null)
            panelSizeListener.onPanelSizeChanged(size.width, w, h);
        size.recycleSelf();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Reached after interception returned true during a drag, or when no child consumed the
        // event; every event is tracked for the tap and long-press checks.
        gestureTracker.track(ev);
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_CANCEL:
                splitController.onTouchEvent(ev);
                // Cancel ends the session unless a fling is still running.
                finishTouch();
                break;
            case MotionEvent.ACTION_UP:
                splitController.onTouchEvent(ev);

                // A release counted as a tap turns the splitter press into a click.
                if (pressedView != null) if (gestureTracker.isTap()) pressedView.performClick();

                finishTouch();
                break;
            case MotionEvent.ACTION_MOVE:
                if (session != null) {
                    // The stored DOWN is replayed to the scroller before the first move so the
                    // drag is measured from the original touch point; the session then recomputes
                    // scales from the new position.
                    if (pendingDownEvent != null) {
                        splitController.onTouchEvent(pendingDownEvent);
                        pendingDownEvent.recycle();
                        pendingDownEvent=null;
                    }
                    splitController.onTouchEvent(ev);

                    if (session.step()) requestLayout();
                    return true;
                }
                break;
            default:
                break;
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            // Each new gesture forgets the previously pressed splitter and keeps a copy of the
            // DOWN; the DOWN itself still goes to the children, so a splitter can call
            // startResize.
            case MotionEvent.ACTION_DOWN:
                pressedView=null;
                pendingDownEvent=MotionEvent.obtain(ev);
                break;
            case MotionEvent.ACTION_CANCEL:
                gestureTracker.track(ev);
                finishTouch();
                break;
            case MotionEvent.ACTION_UP:
                // A release before any move, when the panel never intercepted, still gives the
                // scroller the UP and can click the splitter.
                splitController.onTouchEvent(ev);

                if (pressedView != null) {
                    gestureTracker.track(ev);
                    if (gestureTracker.isTap()) pressedView.performClick();
                }

                finishTouch();
                break;
            case MotionEvent.ACTION_MOVE:
                // Once a splitter has started a session, returning true takes the rest of the
                // gesture from the child; without a session the stored DOWN is discarded at the
                // first move.
                if (session != null) return true;
                if (pendingDownEvent != null) pendingDownEvent.recycle();
                pendingDownEvent=null;
                break;
            default:
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }

    private void finishTouch() {
        if (session != null) {
            // While the scroller is still moving, the session and listener are kept so that a
            // fling continues to resize; the stored DOWN is released in every case.
            if (!splitController.isMoving()) {
                session=null;

                // The listener hears onMove(false) when the session ends and is then dropped, so
                // it is not told again.
                if (splitterMoveListener != null)
                    splitterMoveListener.onMove(false);
                splitterMoveListener=null;
            }
        }

        if (pendingDownEvent != null) pendingDownEvent.recycle();
        pendingDownEvent=null;
    }

    public int getOrientation() {return orientation.axisIndex(); }

    /**
     * 设置面板的方向。
     * @param o the new orientation
     */
    public void setOrientation(int o) {
        // Equal axes leave the layout alone; otherwise the cached PanelLayout is kept and its
        // sizes are recomputed from the new axis at the next measure.
        Axis na=Axis.forFlag(o);
        if (orientation == na) return;

        orientation=na;

        requestLayout();
    }

    /**
     * Returns the Axis object itself, rather than the integer index that getOrientation gives.
     */
    Axis getRichtung() {
        return orientation;
    }

    public void setPanelSizeListener(PanelSizeListener l) {
        panelSizeListener=l;
    }

    /**
     * 返回此面板子项的缩放比例。
     * @return 此面板子项的比例因子的值。
     */
    public float[] getScales() {
        // Values follow child index order, and the cast requires every child to carry
        // PanelLayoutParams.
        int cn=getChildCount();
        float[] scs=new float[cn];

        for (int i=0; i < cn; i++) {
            View c=getChildAt(i);
            scs[i] =((PanelLayoutParams) c.getLayoutParams()).scale;
        }

        return scs;
    }

    /**
     * Returns the child's panel params. With create set, missing or foreign params are replaced
     * with converted ones (weight 1, scale 1), so a scale can be stored before the child is in a
     * panel.
     */
    private static PanelLayoutParams ensureLayoutParams(View child, boolean create) {
        if (child==null) return null;

        ViewGroup.LayoutParams p=child.getLayoutParams();
        if (p instanceof PanelLayoutParams) return (PanelLayoutParams) p;
        if (!create) return null;

        PanelLayoutParams lp=(p==null ?
                new PanelLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f, 1.0f) :
                new PanelLayoutParams(p));
        child.setLayoutParams(lp);
        return lp;
    }

    /**
     * Drops the parent's cached layout so a changed scale is used at the next measure; a child
     * outside a RelativePanel is left alone.
     */
    private static void notifyParentPanel(View child) {
        if (child==null) return;

        ViewParent p=child.getParent();
        if (p instanceof RelativePanel)
            ((RelativePanel) p).resetLayoutState();
    }

    public static float getChildScale(View child) {
        // Null children and children without panel params report 0.
        if (child==null) return 0.0f;
        PanelLayoutParams lp=ensureLayoutParams(child,false);
        return lp != null ? lp.scale : 0.0f;
    }

    /**
     * 设置子项的比例。如果子项的父视图是RelativePanel，
     * 面板会重新布局，并重新测量和布局新尺寸。
     * @param child 是此面板的直接子项。
     * @param scale 子项的新比例。
     */
    public static void setChildScale(View child, float scale) {
        PanelLayoutParams lp=ensureLayoutParams(child,true);
        if (lp==null) return;

        // An unchanged scale skips the relayout.
        if (lp.scale == scale) return;
        lp.scale=scale;

        notifyParentPanel(child);
    }

    /**
     * 将子项的所有比例设置为特定列表。
     * @param scales 这些值将被应用到这些子项，直到最后一个项目或子项
     */
    public void setScales(float[] scales) {
        if (scales == null) return;

        int cn=getChildCount();
        boolean changed=false;

        // Only the first min(child count, array length) children are updated, and the layout is
        // reset once at the end if any value differed.
        for (int i=0; i < cn && i < scales.length; i++) {
            View c=getChildAt(i);
            PanelLayoutParams lp=(PanelLayoutParams) c.getLayoutParams();
            if (lp.scale == scales[i]) continue;

            lp.scale=scales[i];
            changed=true;
        }

        if (changed) resetLayoutState();
    }

    public void addScaleListener(View child, ScaleListener l) {
        if (child==null || l==null) return;

        // One holder per child collects its listeners. The holder takes effect when a PanelLayout
        // is next built, because ChildState copies it at construction.
        ViewScaleHolder s=childScales.get(child);
        if (s==null) {
            s=new ViewScaleHolder(child);
            childScales.put(child, s);
        }

        s.addListener(l);
    }

    public void animateLayout(boolean force) {
        requestLayout();
        invalidate();

        // With force, a relayout and redraw repeats every 200 ms until the next onLayout clears
        // relayoutPending.
        if (!force) return;

        relayoutPending=true;
        postDelayed(invalidateRunnable, 200);
    }

    private void scheduleLongPress(final int count) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs after the system long-press timeout. A newer press has changed
                // pressCounter, so a stale check returns; the long click fires only if the finger
                // is still down and has not moved.
                if (pressCounter != count) return;
                if (!gestureTracker.isDown())
                    ; // up already performed a click
                else if (gestureTracker.isMoved())
                    ; // moved away from click position
                else {
                    if (pressedView != null)
                        pressedView.performLongClick();
                }
            }
        }, ViewConfiguration.getLongPressTimeout());
    }

    /**
     * Unlike addView, this also asks for layout; setChildScale and setScales use it after changing
     * scales.
     */
    public void resetLayoutState() {
        layoutState=null;
        super.requestLayout();
    }

    /**
     * Called by a splitter on its DOWN, with the index of the direct child holding it. It fails
     * for a bad index, before the first measure, or when either side has no positive weight. On
     * success, if the panel saw the DOWN, the splitter becomes the pressed view and a long-press
     * check is scheduled.
     */
    boolean startResize(int splitterIndex, RelativePanelSplitter.OnMoveListener listener, RelativePanelSplitter splitter) {
        // A failed start leaves no listener behind from an earlier attempt.
        splitterMoveListener=null;

        if (splitterIndex < 0 || splitterIndex >= getChildCount())
            return false;
        if (layoutState==null)
            return false;

        ResizeSession s=new ResizeSession();
        if (!s.startAt(splitterIndex)) return false;

        session=s;
        splitterMoveListener=listener;

        if (pendingDownEvent != null) {
            pressedView=splitter;
            gestureTracker.track(pendingDownEvent);
            scheduleLongPress(++pressCounter);
        }

        return true;
    }

    /**
     * Tracks the child carrying the splitter and the children before and after it, splitting them
     * again whenever the panel's PanelLayout object is replaced.
     */
    private class ResizeSession {
        private PanelLayout layoutRef;
        private ChildState target;
        private ArrayList<ChildState> before, after;
        // Index of the child that holds the splitter
        private int index;

        /**
         * 当布局状态改变时，重新划分拆分器前后的子项列表。
         */
        private void updateChildLists() {
            // The lists stay valid while the layout is the same object; identity is compared, not
            // content.
            if (layoutRef==RelativePanel.this.layoutState) return;
            if (RelativePanel.this.layoutState==null) {
                layoutRef=null;
                target=null;
                return;
            }

            layoutRef=null;
            before=after=null;
            target=null;

            // List of child views for rest of session.
            if (index< 0 || index >= RelativePanel.this.getChildCount()) return;

            View a=RelativePanel.this.getChildAt(index);
            if (a==null) return;

            before = new ArrayList<>();
            after = new ArrayList<>();

            target=null;
            // States before the matching view go to before and the rest to after; if no state
            // wraps the view at index, target stays null and the session does nothing.
            for (ChildState child : RelativePanel.this.layoutState.getAllChildren()) {
                if (child.view==a) {
                    target=child;
                }
                else if (target == null)
                    before.add(child);
                else
                    after.add(child);
            }

            if (target == null) return;
            layoutRef=RelativePanel.this.layoutState;
        }

        /**
         * 触摸会话在同级视图之间的拆分器开始
         * @param childIndex 拆分器所在子项的索引
         * @return 如果可以调整,返回true
         */
        public boolean startAt(int childIndex) {
            index=childIndex;
            // The previous layout has been spoiled by rearrangements
            if (RelativePanel.this.layoutState==null) return false;

            updateChildLists();
            if (target == null) return false;

            WeightGroup leading=new WeightGroup(before);
            WeightGroup trailing=new WeightGroup(after);

            // Both sides need a positive weight sum, otherwise moving the splitter could not
            // change any scale.
            if (leading.weightSum <= 0) return false;
            if (trailing.weightSum <= 0) return false;

            ScrollPosition p=(orientation.horizontal?
                    RelativePanel.this.splitController.xSpring:
                RelativePanel.this.splitController.ySpring);

            // The scroller starts at the target's offset with the target's size, so its position
            // tracks the leading edge of the splitter child.
            p.setItemSize(target.measuredSize);
            p.setPosition(target.offset);

            return true;
        }

        /**
         * 根据拆分器的当前位置重新分配前后子项的比例。
         * @return 如果比例已更新，返回true
         */
        public boolean step() {
            updateChildLists();
            if (target == null) return false;

            WeightGroup leading=new WeightGroup(before);
            WeightGroup trailing=new WeightGroup(after);

            if (leading.weightSum <= 0) return false;
            if (trailing.weightSum <= 0) return false;

            ScrollPosition p=(orientation.horizontal ?
                    RelativePanel.this.splitController.xSpring :
                    RelativePanel.this.splitController.ySpring);

            float h=p.getPosition();

            // 如果前面的固定子项已经占用超过给定拆分器位置的空间，
            // 则前面的加权子项不再分配空间。
            if (leading.fixedSize >= h) {
                leading.applyScale(0.0f);
                trailing.applyScale(1.0f);
                return true;
            }

            float fr=RelativePanel.this.layoutState.getTotalSize();
            float fb=h - leading.fixedSize;
            // fb is the main-axis space left for the leading weighted children, and fa is the
            // space for the trailing ones once the splitter child and the trailing fixed children
            // are removed.
            float fa=fr - h - target.assignedSize - trailing.fixedSize;
            if (fa <= 0) {
                leading.applyScale(1.0f);
                trailing.applyScale(0.0f);
                return true;
            }

            // Leading weighted children keep scale 1 and the trailing scale makes the two groups
            // split the leftover space as fa to fb. With total 1000, a 10 px splitter, weights 1
            // and 1 and h 300: fb is 300, fa is 690 and p1 is 2.3, and layoutChildren then gives
            // 300 and 690.
            float p1=fa / fb * leading.weightSum / trailing.weightSum;

            leading.applyScale(1.0f);
            trailing.applyScale(p1);
            return true;
        }

    }

    private class WeightGroup {
        private List<ChildState> children;
        float weightSum, fixedSize;

        /**
         * weightSum accumulates the weights of weighted children, and fixedSize accumulates the
         * scaled sizes of fixed children. ResizeSession relies on exactly this meaning.
         */
        public WeightGroup(List<ChildState> c) {
            children=c;
            for (ChildState child : c) {
                if (child.isFixed())
                    fixedSize += child.measuredSize * child.params.scale;
                else
                    weightSum += child.params.weight;
            }
        }

        /**
         * Fixed children keep their own scale; every weighted child in the group gets the same
         * value.
         */
        public void applyScale(float s) {
            for (ChildState c : children) {
                if (c.isFixed()) continue;
                c.params.scale=s;
            }
        }
    }

    /**
     * Per-child record rebuilt with every PanelLayout; params is read from the view once, so a
     * replaced LayoutParams object needs a new PanelLayout to take effect.
     */
    static private class ChildState {
        public View view;
        public PanelLayoutParams params;
        public ViewScaleHolder scaleHolder;
        public boolean visible;
        /**
         * For fixed children this is the view's main-axis size (0 when GONE); for weighted
         * children it is the share layoutChildren gave, equal to assignedSize.
         */
        public float measuredSize;
        /**
         * Space the child consumes along the axis, which advances the next child's offset.
         */
        public float assignedSize;
        public float offset;

        public ChildState(View view, ViewScaleHolder scaleHolder) {
            this.view=view;
            this.params=(PanelLayoutParams) view.getLayoutParams();
            this.scaleHolder=scaleHolder;
        }

        public boolean isFixed() {return (this.params.weight <= 0);}

        public int getPixelSize() {
            // Rounding both ends instead of the size keeps neighbours flush; offset 10.4 with size
            // 20.3 gives 31 - 10 = 21 pixels.
            return Math.round(measuredSize + offset) - Math.round(offset);
        }

        public void measureIfVisible(int w, int h) {
            if (visible)
                this.view.measure(w, h);
        }

        /**
         * Only GONE counts as hidden; INVISIBLE children still take space.
         */
        public void updateVisibility() {visible=!(view.getVisibility() == GONE);}
    }

    /**
     * 此类计算面板中各子项的尺寸和位置。
     */
    private class PanelLayout {
        private ArrayList<ChildState> allChildren=new ArrayList<>();
        private ArrayList<ChildState> fixedChildren=new ArrayList<>(),
                weightedChildren=new ArrayList<>();
        private float totalSize;

        /**
         * 根据布局的当前状态，
         * 准备此类的实例以供使用
         * 在适应中的面板中布置其子项。
         */
        public PanelLayout() {
            View c;

            // The partition is decided here, so a child whose weight changes later stays in its
            // original list until a new PanelLayout is built.
            int cn=RelativePanel.this.getChildCount();
            for (int i=0; i < cn; i++) {
                c=RelativePanel.this.getChildAt(i);
                ChildState s=new ChildState(
                        c, RelativePanel.this.childScales.get(c));
                allChildren.add(s);

                if (s.isFixed())
                    fixedChildren.add(s);
                else
                    weightedChildren.add(s);
            }
        }

        public List<ChildState> getAllChildren() {return allChildren; }

        public List<ChildState> getFixedChildren() {return fixedChildren; }

        public float getTotalSize() {return totalSize; }

        public List<ChildState> getWeightedChildren() {
            return weightedChildren;
        }

        /**
         * 根据布局的总大小计算各子项的偏移量和尺寸
         * @param totalSize 布局的总大小
         */
        public void layoutChildren(float totalSize) {
            this.totalSize=totalSize;

            // 使用固定子项的大小计算出剩余空间
            float os=0, lastOS=0;
            // Fixed children take their measured size times their scale; a 100 px child at scale
            // 0.5 takes 50.
            for (ChildState child : fixedChildren) {
                child.measuredSize=(child.visible ?
                        RelativePanel.this.orientation.mainSize(child.view) : 0);

                child.assignedSize =
                        child.measuredSize * child.params.scale;

                os += child.assignedSize;
                lastOS =Math.max(lastOS, os + child.measuredSize);
            }

            float fe=totalSize - os;

            // 将剩余空间分配给可放置的子项
            float fen=0, fi=0;
            // Leftover space is split per unit of scale times weight among visible weighted
            // children. With 400 left and weights 1 and 3 at scale 1, fi is 100, giving sizes 100
            // and 300. With no leftover or no weight, fi stays 0 and weighted children get size 0.
            if (fe > 0) {
                for (ChildState child : weightedChildren) {
                    if (!child.visible) continue;
                    fen += child.params.scale * child.params.weight;
                }

                if (fen > 0) {
                    fi=fe / fen;
                }
            }

            // 定位每个面板子项
            os=0;
            // Offsets accumulate in child order and skip GONE children, so fixed and weighted
            // children interleave as they were added.
            for (ChildState child : allChildren) {
                if (!child.visible)
                    continue;

                if (child.isFixed()) {
                    child.offset=os;
                    // A scaled-down fixed child keeps its full measured size but can be pulled
                    // back by drift times the cut part. At 100 px, scale 0.5 and drift 1 it starts
                    // 50 px earlier and overlaps the previous child; a child at scale 0 is not
                    // moved.
                    if (child.assignedSize != child.measuredSize &&
                            child.assignedSize > 0) {
                        float f=child.params.drift;
                        if (f > 0) {
                            child.offset -= (child.measuredSize - child.assignedSize) * f;
                        }
                    }
                }
                else {
                    child.offset=os;
                    child.measuredSize=
                            child.assignedSize =
                                    child.params.scale * fi * child.params.weight;
                }

                os += child.assignedSize;
            }
        }
    }

    /**
     * Remembers the last main-axis size its child was laid out at and posts changes to the
     * listeners.
     */
    private class ViewScaleHolder {
        public final View view;
        private float scale;
        private ArrayList<ScaleListener> listeners=
                new ArrayList<>();

        public ViewScaleHolder(View view) {this.view=view; }

        /**
         * Registering the same listener twice has no further effect.
         */
        public void addListener(ScaleListener l) {
            if (!listeners.contains(l))
                listeners.add(l);
        }

        /**
         * Posting defers the callback until after the current layout pass, with the value captured
         * now.
         */
        private void notifyScale(final ScaleListener l, final float value) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    l.onScaleChanged(value);
                }
            });
        }

        public void updateScale(ChildState member) {
            // A negative stored value only records the size; the field starts at 0, so the first
            // layout at a nonzero size already notifies.
            if (scale < 0) {
                scale=member.measuredSize;
                return;
            }
            if (scale == member.measuredSize) return;

            scale=member.measuredSize;

            for (ScaleListener l : listeners)
                notifyScale(l, scale);
        }
    }
}
