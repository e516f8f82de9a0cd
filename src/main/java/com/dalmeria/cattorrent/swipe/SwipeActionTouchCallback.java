package com.dalmeria.cattorrent.swipe;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dalmeria.cattorrent.drag.TouchHelper;
import com.dalmeria.cattorrent.touch.TouchCallback;

/**
 * Adapts SwipeActionCallback to the TouchHelper API by passing every relevant callback on to one
 * inner instance.
 */
public class SwipeActionTouchCallback extends TouchCallback {
    private final SwipeActionCallback callback;

    /**
     * Instantiates a new SwipeActionTouchCallback.
     *
     * @param touchHelper the touch helper this touch callback is attached to
     * @param listener listener for swipe actions
     * @param swipeLeftIcon the left swipe icon
     * @param swipeDirs the swipe directions
     */
    public SwipeActionTouchCallback(TouchHelper touchHelper, SwipeActionCallback.OnSwipeListener listener, Drawable swipeLeftIcon, int swipeDirs) {
        // Uses red for the left swipe background when no color is given.
        this(touchHelper, listener, swipeLeftIcon, swipeDirs, Color.RED);
    }

    /**
     * Instantiates a new SwipeActionTouchCallback.
     *
     * @param touchHelper the touch helper this touch callback is attached to
     * @param listener listener for swipe actions
     * @param swipeLeftIcon the left swipe icon
     * @param swipeDirs the swipe directions
     * @param swipeLeftColor the background color for swipe left action
     */
    public SwipeActionTouchCallback(TouchHelper touchHelper, SwipeActionCallback.OnSwipeListener listener, Drawable swipeLeftIcon, int swipeDirs, int swipeLeftColor) {
        // Swipe directions are stored both here and in the inner callback; movement flags are read
        // from the inner one.
        super(touchHelper);

        // enable swipe
        setDefaultSwipeDirs(swipeDirs);

        // create callback
        this.callback = new SwipeActionCallback(listener, swipeLeftIcon, swipeDirs, swipeLeftColor);
    }

    /**
     * Adds ItemTouchHelper.RIGHT to this wrapper's defaults as well, so both sets of swipe
     * directions stay the same.
     */
    public SwipeActionTouchCallback setSwipeRightIcon(Drawable icon) {
        // add right to swipe direction
        setDefaultSwipeDirs(super.getSwipeDirs(null, null) | ItemTouchHelper.RIGHT);

        callback.setSwipeRightIcon(icon);

        return this;
    }

    public SwipeActionTouchCallback setSwipeRightColor(int color) {
        callback.setSwipeRightColor(color);
        return this;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return callback.getMovementFlags(recyclerView, viewHolder);
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        callback.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        callback.onSwiped(viewHolder, direction);
    }
}
