/*
 * Routes touch gestures that begin in a narrow strip at the list's left edge to a DragListener
 * rather than to normal list scrolling. On each ACTION_DOWN, onInterceptTouchEvent decides whether
 * the gesture is a drag and tells the listener through touching(). While that flag holds,
 * onTouchEvent passes downs and moves to drag(ev), ends the drag on up or cancel, and consumes
 * every event.
 */
package com.obvilor.myfiles.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.obvilor.myfiles.utils.Utils;

public class FileListView extends ListView {
    /**
     * Shared between the two touch callbacks: set on ACTION_DOWN in onInterceptTouchEvent and read
     * by onTouchEvent until the next down.
     */
    private boolean mTouched = false;
    private DragListener mDragListener;

    public FileListView(Context context) {
        super(context);
    }

    public FileListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FileListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a listener, or for a gesture that began outside the strip, events fall through
        // to the ListView.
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
            return true;
        }

        try {
            return super.onTouchEvent(ev);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            // A down at or beyond the strip width clears the flag and still sends touching(false),
            // so any earlier drag state on the listener is reset.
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
