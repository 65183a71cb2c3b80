/*
 * Watches touches on a RecyclerView and, when a finger rests on a row for the long-press delay
 * without moving past the slop, runs a delayed task built with the ItemTouchHelper and that row's
 * holder. On down it records the start point and posts a DispatchRunnable on a main-looper
 * handler. A move past the slop, an up or a cancel removes that task. The listener never
 * intercepts, so the list keeps scrolling and handling taps normally.
 */
package com.pribenia.clc.activities;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Starts dragging a row after a long press that does not move
 */
class LongPressDragListener implements RecyclerView.OnItemTouchListener {
    /**
     * Largest allowed movement on either axis, in the event's pixel coordinates; for example, a
     * press that drifts 21 px in x cancels the pending drag.
     */
    private static final float TOUCH_SLOP = 20f;
    /**
     * Milliseconds the finger must stay down before the posted task runs.
     */
    private static final long LONG_PRESS_DELAY = 800;

    private float startX, startY;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only the most recently posted task is kept, so cancelling on move, up or cancel removes just
     * that one.
     */
    private Runnable longPressRunnable;
    final MainActivity activity;
    final ItemTouchHelper touchHelper;

    public LongPressDragListener(MainActivity activity, ItemTouchHelper touchHelper) {
        this.touchHelper = touchHelper;
        this.activity = activity;
    }

    public static void startDrag(ItemTouchHelper helper, RecyclerView.ViewHolder viewHolder) {
        startDragIfAllowed(helper, viewHolder);
    }

    /**
     * Starts dragging the given view holder if the helper allows it (ItemTouchHelper only logs
     * unless the callback allows dragging this holder and its view is a child of its RecyclerView).
     */
    private static void startDragIfAllowed(ItemTouchHelper helper, RecyclerView.ViewHolder vh) {
        helper.startDrag(vh);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                // When the press lands outside any row, nothing is posted, but startX and startY
                // are still recorded.
                View childView = view.findChildViewUnder(event.getX(), event.getY());
                if (childView != null) {
                    RecyclerView.ViewHolder viewHolder = view.getChildViewHolder(childView);
                    // The task captures this holder at press time and runs on the main looper
                    // after LONG_PRESS_DELAY unless it is removed first.
                    longPressRunnable = new DispatchRunnable(touchHelper, 1, viewHolder);
                    handler.postDelayed(longPressRunnable, LONG_PRESS_DELAY);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Either axis alone exceeding the slop cancels, while movement within it keeps the
                // press pending.
                if (Math.abs(event.getX() - startX) > TOUCH_SLOP ||
                    Math.abs(event.getY() - startY) > TOUCH_SLOP) {
                    handler.removeCallbacks(longPressRunnable);
                }
                break;

            case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPressRunnable);
                break;
        }
        // Returning false leaves the gesture to the RecyclerView and its children, so onTouchEvent
        // here is never called.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent event) {}

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
}
