/*
 * Tracks whether a touch gesture is a drag by looking at each event before normal dispatch: a move
 * sets dragging, and an up or cancel clears it. The listener hears only the changes. Every event
 * is still passed on unchanged to super, so children receive the full gesture.
 */
package com.peldafen.passenger.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Watches the touches that pass through it without taking them, and tells its listener when a
 * drag starts or ends.
 */
public class InterceptingRelativeLayout extends RelativeLayout {
    public boolean isDragging;
    private DraggingListener mDraggingListener;

    public interface DraggingListener {
        void onDragging(boolean dragging);
    }

    public InterceptingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDraggingListener(DraggingListener listener) {
        mDraggingListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            setDragging(true);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setDragging(false);
        }
        return super.dispatchTouchEvent(event);
    }

    private void setDragging(boolean dragging) {
        // Only a change is reported, so the many MOVE events of one drag produce a single
        // onDragging(true).
        if (dragging != isDragging) {
            isDragging = dragging;
            if (mDraggingListener != null) {
                mDraggingListener.onDragging(dragging);
            }
        }
    }
}
