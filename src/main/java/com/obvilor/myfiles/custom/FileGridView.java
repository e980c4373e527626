/*
 * Lets a touch gesture that starts near the left edge of this file grid go to a DragListener
 * instead of the grid. onInterceptTouchEvent sees each ACTION_DOWN first and records in mTouched
 * whether the gesture counts as a drag. onTouchEvent then sends the rest of that gesture to the
 * listener and consumes it, or uses normal grid handling.
 */
package com.obvilor.myfiles.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

import com.obvilor.myfiles.utils.Utils;

public class FileGridView extends GridView {
    /**
     * Recomputed on every ACTION_DOWN and kept for the whole gesture; true only when a listener is
     * set and the down landed inside the drag strip.
     */
    private boolean mTouched = false;
    private DragListener mDragListener;

    public FileGridView(Context context) {
        super(context);
    }

    public FileGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FileGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(mDragListener != null && mTouched) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mDragListener.touching(false);
                    break;
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    mDragListener.drag(ev);
                    break;
            }
            // Drag gestures are reported as handled, so the grid never scrolls or selects items
            // for them.
            return true;
        }

        try {
            // Any exception from the grid's own handling is swallowed and the event is reported as
            // not handled.
            return super.onTouchEvent(ev);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            // getX is measured from this view's left edge, so the strip is Utils.DragMaxWidth
            // wide. With a strip 100 px wide, a down at x=99 starts a drag and a down at x=100
            // does not.
            if(mDragListener == null || ev.getX() >= Utils.DragMaxWidth) {
                mTouched = false;
                if (mDragListener != null) {
                    mDragListener.touching(false);
                }
            } else {
                mTouched = true;
                mDragListener.touching(true);
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setDragListener(DragListener listener) {
        mDragListener = listener;
    }

    public static interface DragListener {
        void touching(boolean touching);
        
        void drag(MotionEvent ev);
    }
}
