/*
 * Adapts an ItemList to a RecyclerView. Each item supplies its view type, layout and holder. Each
 * row is bound first by its item and then, for BaseViewHolder subclasses, by the holder itself.
 * create links list and adapter both ways, so the list's changes reach this adapter as notify
 * calls. Row clicks and long clicks are wired once per holder. The pre-click listener can consume
 * a click before the selection toggles, and selectOnLongClick decides whether clicks or unconsumed
 * long clicks toggle the shared SelectionExtension.
 */
package com.dalmeria.cattorrent.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalmeria.cattorrent.items.BaseItem;
import com.dalmeria.cattorrent.items.ItemList;
import com.dalmeria.cattorrent.items.ListItem;
import com.dalmeria.cattorrent.select.SelectionExtension;

import java.util.Collections;
import java.util.List;

/**
 * RecyclerView adapter over an ItemList: items create and bind their own holders, clicks
 * go through the pre-click, click and long-click listeners, and selection is kept by its
 * SelectionExtension.
 */
public class ItemHelper<Item extends BaseItem> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ItemList<Item> items;
    /**
     * The selection keeps a reference to this adapter so it can notify rows to rebind after a
     * change; getExtension hands it out.
     */
    private final SelectionExtension<Item> selection = new SelectionExtension<>(this);
    private boolean selectOnLongClick;
    private ClickListener<Item> onPreClickListener;
    private ClickListener<Item> onClickListener;
    private ClickListener<Item> onLongClickListener;

    /**
     * Private so that create is the only way in, which guarantees the list always knows its
     * adapter.
     */
    private ItemHelper(ItemList<Item> items) {
        this.items = items;
    }

    public static <Item extends BaseItem> ItemHelper<Item> create(ItemList<Item> items) {
        ItemHelper<Item> adapter = new ItemHelper<>(items);
        // Without this link the list would change its contents without telling the adapter about
        // inserts, removals and moves.
        items.setAdapter(adapter);
        return adapter;
    }

    /**
     * The item a holder was last bound to, null for other holders.
     */
    public static ListItem getHolderItem(RecyclerView.ViewHolder holder) {
        // After onViewRecycled the field is null again, so a recycled holder also yields null.
        return holder instanceof BaseViewHolder ? (ListItem) ((BaseViewHolder) holder).item : null;
    }

    public void setSelectable(boolean selectable) {
        selection.setSelectable(selectable);
    }

    public void setMultiSelect(boolean multiSelect) {
        selection.setMultiSelect(multiSelect);
    }

    /**
     * True: a long click that no listener consumed toggles the selection; false: a click does.
     */
    public void setSelectOnLongClick(boolean selectOnLongClick) {
        this.selectOnLongClick = selectOnLongClick;
    }

    public void setOnPreClickListener(ClickListener<Item> listener) {
        onPreClickListener = listener;
    }

    public void setOnClickListener(ClickListener<Item> listener) {
        onClickListener = listener;
    }

    public void setOnLongClickListener(ClickListener<Item> listener) {
        onLongClickListener = listener;
    }

    public Item getItem(int position) {
        return items.getAdapterItem(position);
    }

    public <E> E getExtension(Class<E> type) {
        // The selection is the only extension, so getExtension(SelectionExtension.class) returns
        // it and any type it is not an instance of gives null.
        return type.isInstance(selection) ? type.cast(selection) : null;
    }

    @Override
    public int getItemCount() {
        return items.getItems().size();
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder maps this view type back to an item of the same type.
        return getItem(position).getType();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The first current item with the requested type serves as the factory for layout and
        // holder, so such an item must be in the list when RecyclerView asks.
        BaseItem type = null;
        for (Item item : items.getItems()) {
            if (item.getType() == viewType) {
                type = item;
                break;
            }
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(type.getLayoutRes(), parent, false);
        RecyclerView.ViewHolder holder = type.getViewHolder(view);
        // The position is read when the click happens, not at creation, because the holder is
        // rebound to other positions over time.
        view.setOnClickListener(v -> onClick(v, holder.getAdapterPosition()));
        view.setOnLongClickListener(v -> onLongClick(v, holder.getAdapterPosition()));
        return holder;
    }

    private void onClick(View v, int position) {
        // NO_POSITION comes when the row was removed or is waiting for layout; the click is then
        // dropped.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        Item item = getItem(position);
        // A pre-click that returns true stops both the selection toggle and the click listener.
        if (onPreClickListener != null && onPreClickListener.onClick(v, items, item, position)) {
            return;
        }
        // Toggling before onClickListener runs lets the listener see the new selection state.
        if (!selectOnLongClick) {
            selection.toggle(item);
        }
        if (onClickListener != null) {
            onClickListener.onClick(v, items, item, position);
        }
    }

    /**
     * The true result tells the view the long click was handled: either the listener consumed it
     * or it toggled the selection.
     */
    private boolean onLongClick(View v, int position) {
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        Item item = getItem(position);
        if (onLongClickListener != null && onLongClickListener.onClick(v, items, item, position)) {
            return true;
        }
        if (selectOnLongClick) {
            selection.toggle(item);
            return true;
        }
        return false;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A full bind is the payload bind with an empty payload list.
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        Item item = getItem(position);
        // The item binds first, setting the row view's selected state, then the holder binds its
        // own data.
        item.bindView(holder, payloads);
        if (holder instanceof BaseViewHolder) {
            BaseViewHolder<Item> baseHolder = (BaseViewHolder<Item>) holder;
            // The item is stored before bindItem, so getHolderItem and onViewRecycled can find it
            // later.
            baseHolder.item = item;
            baseHolder.bindItem(item, payloads);
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // The null check skips holders never bound or already recycled, so unbindItem runs at most
        // once per bind.
        if (holder instanceof BaseViewHolder && ((BaseViewHolder) holder).item != null) {
            BaseViewHolder<Item> baseHolder = (BaseViewHolder<Item>) holder;
            baseHolder.unbindItem(baseHolder.item);
            baseHolder.item = null;
        }
    }

    /**
     * itemViewInfo is the adapter's ItemList; returning true marks the click consumed.
     */
    public interface ClickListener<Item> {
        /**
         * @return true when the click is consumed
         */
        boolean onClick(View v, ItemViewInfo itemViewInfo, Item item, int position);
    }

    /**
     * A holder that binds the item's data itself.
     */
    public abstract static class BaseViewHolder<T> extends RecyclerView.ViewHolder {
        /**
         * Written only by the adapter, on bind and recycle.
         */
        T item;

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bindItem(T item, List<Object> payloads);

        public abstract void unbindItem(T item);
    }
}
