package com.dalmeria.cattorrent.adapter;

/**
 * What the click listeners of an ItemHelper are told about the list the item belongs to.
 */
public interface ItemViewInfo {
}
