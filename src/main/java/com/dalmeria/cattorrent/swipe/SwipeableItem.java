package com.dalmeria.cattorrent.swipe;

import com.dalmeria.cattorrent.items.ListItem;

/**
 * Marker for list items that can turn swiping on or off per item; the type parameters are not used
 * by the interface itself.
 */
public interface SwipeableItem<T, Item extends ListItem> {
    /**
     * Defines if the item is swipeable or not
     *
     * @return true if the item is currently swipeable
     */
    boolean isSwipeable();
}
