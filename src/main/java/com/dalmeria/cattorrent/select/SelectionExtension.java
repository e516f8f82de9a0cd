/*
 * Keeps the selection in the items themselves through their selected flag, and getSelectedItems
 * rebuilds the set by scanning adapter positions in order. toggle does nothing while selectable is
 * false and keeps at most one item selected unless multiSelect is on. Every state change notifies
 * the rows holding the item, so the adapter rebinds them and bindView shows the new state.
 */
package com.dalmeria.cattorrent.select;

import com.dalmeria.cattorrent.adapter.ItemHelper;
import com.dalmeria.cattorrent.items.BaseItem;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The selection of an ItemHelper's items; changed rows are rebound so they show it.
 */
public class SelectionExtension<Item extends BaseItem> {
    private final ItemHelper<Item> adapter;
    /**
     * Starts false, so toggle and select do nothing until setSelectable(true); deselect still
     * works either way.
     */
    private boolean selectable;
    private boolean multiSelect;

    public SelectionExtension(ItemHelper<Item> adapter) {
        this.adapter = adapter;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public Set<Item> getSelectedItems() {
        // The LinkedHashSet keeps adapter order, and an instance listed twice appears once.
        Set<Item> selected = new LinkedHashSet<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).isSelected()) {
                selected.add(adapter.getItem(i));
            }
        }
        return selected;
    }

    /**
     * Selects an unselected item (only it, unless multi-select is on) and deselects a selected one.
     */
    public void toggle(Item item) {
        if (!selectable) {
            return;
        }
        boolean select = !item.isSelected();
        if (select && !multiSelect) {
            // Clearing others first keeps single mode at one selection; the item itself is
            // unselected, so it is unaffected.
            deselect();
        }
        setSelected(item, select);
    }

    public void select(int position) {
        Item item = adapter.getItem(position);
        // select never deselects: an item that is already selected is left as is.
        if (!item.isSelected()) {
            toggle(item);
        }
    }

    public void deselect() {
        // getSelectedItems builds a new set, so changing flags during this loop does not alter the
        // set being iterated.
        for (Item item : getSelectedItems()) {
            setSelected(item, false);
        }
    }

    private void setSelected(Item item, boolean selected) {
        item.setSelected(selected);
        // Every position holding this same instance is notified, compared by identity, so
        // duplicates refresh too.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) == item) {
                adapter.notifyItemChanged(i);
            }
        }
    }
}
