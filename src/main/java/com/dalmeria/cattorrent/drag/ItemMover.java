package com.dalmeria.cattorrent.drag;

import com.dalmeria.cattorrent.items.ItemList;

/**
 * Shifts items one step at a time so a move from one position to another becomes a chain of swaps
 * next to each other.
 */
public class ItemMover {

    public static void moveItem(ItemList items, int from, int to) {
        // For example, from=2 and to=5 calls move(3,2), move(4,3), move(5,4).
        if (from < to) {
            // they are being moved up to an earlier position
            for (int i = from + 1; i <= to; i++) {
                items.move(i, i - 1);
            }
        } else {
            // they are being moved down to a later position
            for (int i = from - 1; i >= to; i--) {
                items.move(i, i + 1);
            }
        }
    }
}
