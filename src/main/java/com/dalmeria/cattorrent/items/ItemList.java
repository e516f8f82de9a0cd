package com.dalmeria.cattorrent.items;

import com.dalmeria.cattorrent.adapter.ItemHelper;
import com.dalmeria.cattorrent.adapter.ItemViewInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The items shown by an ItemHelper; every change is announced to that adapter. Used on the UI
 * thread.
 */
public class ItemList<Item extends BaseItem> implements ItemViewInfo {
    private final List<Item> items = new ArrayList<>();
    private ItemHelper<Item> adapter;

    public void setAdapter(ItemHelper<Item> adapter) {
        this.adapter = adapter;
    }

    public ItemHelper<Item> getAdapter() {
        return adapter;
    }

    /**
     * The live list, not a copy.
     */
    public List<Item> getItems() {
        return items;
    }

    public Item getAdapterItem(int position) {
        return items.get(position);
    }

    /**
     * Position of this very item, -1 if it is no longer in the list.
     */
    public int getPosition(Item item) {
        return items.indexOf(item);
    }

    public void add(Item item) {
        // The item is appended, so its position is the new last index, size - 1.
        items.add(item);
        if (adapter != null) {
            adapter.notifyItemInserted(items.size() - 1);
        }
    }

    public void clear() {
        // The size is read before clearing because notifyItemRangeRemoved needs the old count. For
        // example, 5 items gives (0, 5).
        int count = items.size();
        items.clear();
        if (adapter != null) {
            adapter.notifyItemRangeRemoved(0, count);
        }
    }

    public void remove(int position) {
        // An out-of-range position throws here, before the adapter is told anything.
        items.remove(position);
        if (adapter != null) {
            adapter.notifyItemRemoved(position);
        }
    }

    public void removeByIdentifier(long identifier) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getIdentifier() == identifier) {
                remove(i);
                // Stops at the first match; later items with the same identifier stay.
                return;
            }
        }
    }

    public void move(int from, int to) {
        // Removing first shifts later indices, so to is the final index. For example, move(1, 3)
        // on [a,b,c,d] gives [a,c,d,b].
        items.add(to, items.remove(from));
        if (adapter != null) {
            adapter.notifyItemMoved(from, to);
        }
    }
}
