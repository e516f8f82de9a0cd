package com.dalmeria.cattorrent.drag;

/**
 * Told by a TouchCallback when a dragged row passes another and when the touch ends.
 */
public interface TouchHelper {
    /**
     * @return true when the item was moved
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * @param action the ItemTouchHelper action state that ended (drag or swipe)
     */
    void onItemDrop(int position, int action);
}
