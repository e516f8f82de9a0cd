package com.dalmeria.cattorrent.touch;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dalmeria.cattorrent.drag.TouchHelper;

/**
 * ItemTouchHelper callback that hands moves and the end of a drag or swipe to a TouchHelper;
 * drag up and down, no swipe unless set.
 */
public abstract class TouchCallback extends ItemTouchHelper.SimpleCallback {
    private final TouchHelper touchHelper;
    /**
     * Idle updates are ignored, so the drag or swipe state lasts until clearView reports it.
     */
    private int action = ItemTouchHelper.ACTION_STATE_IDLE;

    public TouchCallback(TouchHelper touchHelper) {
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        this.touchHelper = touchHelper;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // The helper's result is returned. True tells ItemTouchHelper the item moved.
        return touchHelper.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            action = actionState;
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // The drop is reported with the last active state, which is then reset for the next
        // gesture.
        touchHelper.onItemDrop(viewHolder.getAdapterPosition(), action);
        action = ItemTouchHelper.ACTION_STATE_IDLE;
    }
}
