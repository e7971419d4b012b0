/*
 * Gives a RelativePanel a draggable divider. On a touch down it finds the nearest RelativePanel
 * ancestor and the direct child of that panel containing this view, then asks the panel to start a
 * resize at that child's index. When the start succeeds, the move listener hears true and this
 * view consumes the down. The panel takes over the rest of the gesture and calls the same listener
 * with false when the session ends.
 */
package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.JalnoVo.Android.Tools.MeasureSpecs;

/**
 * A control intended to provide a splitter between child views in a RelativePanel.
 * 分隔符控件
 */
public class RelativePanelSplitter extends View {

    public interface OnMoveListener {
        /**
         * Called when the user has started or stopped touch movement in the splitter.
         * @param status 如果手指已接触分隔符，则为TRUE，如果动作已结束，则为FALSE。
         */
        void onMove(boolean status);
    }

    private MeasureSpecs sizer=new MeasureSpecs();
    private RelativePanelSplitter.OnMoveListener moveListener;

    /* ***** 构造函数 ********************************************************* */
    public RelativePanelSplitter(Context context) {this(context, null); }

    public RelativePanelSplitter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Matches by identity among the panel's direct children. The panel can still refuse, for
     * example before its first measure or when either side has no weight.
     */
    private boolean startDrag(RelativePanel parent, Object childCandidate) {
         if (!(childCandidate instanceof View)) return false;

        int cn=parent.getChildCount();
        // 查找候选视图在面板中的索引
        for (int i=0; i < cn; i++) {
            View c=parent.getChildAt(i);
            if (c != childCandidate) continue;

            // The listener is handed to the panel, which reports the end of the drag.
            return parent.startResize(i, RelativePanelSplitter.this.moveListener,RelativePanelSplitter.this);
        }

        return false;
    }

    private boolean startDragFromParent() {
        // 向上查找最近的RelativePanel，并记录其直接子视图
        ViewParent p=getParent();
        // l trails p by one level, so when p is the panel, l is its direct child holding this
        // splitter, possibly through nested groups.
        Object l=this;
        while (p != null) {
            if (p instanceof RelativePanel)
                return startDrag((RelativePanel)p,l);

            l=p;
            p=p.getParent();
        }
        return false;
    }

    public OnMoveListener getOnMoveListener() {return moveListener;}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        sizer.setSpecs(widthMeasureSpec, heightMeasureSpec);

        // The splitter takes the exact size on exact axes. A non-exact spec yields 1 px
        // instead.
        int w=sizer.widthSpec.isExactly() ?
                sizer.widthSpec.getSize() : 1;

        int h=sizer.heightSpec.isExactly() ?
                sizer.heightSpec.getSize() : 1;

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A started drag consumes the DOWN so that later events come here until the panel
                // intercepts; a refused start falls back to default View handling.
                if (startDragFromParent()) {
                    if (moveListener != null) moveListener.onMove(true);
                }
                else
                    return super.onTouchEvent(e);
                return true;
            default:
                break;
        }

        return super.onTouchEvent(e);
    }

    public void setOnMoveListener(RelativePanelSplitter.OnMoveListener l) {
        moveListener=l;
    }

}
