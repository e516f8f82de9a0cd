package com.dalmeria.cattorrent.items;

/**
 * Marker for a row of the item list (BaseItem); the swipe callbacks ask a holder for it.
 */
public interface ListItem {
}
