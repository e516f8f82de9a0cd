package com.dalmeria.cattorrent.items;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A row of the item list: its identifier, selection, view type and layout, and the holder it
 * creates and binds.
 */
public abstract class BaseItem<Item extends BaseItem, VH extends RecyclerView.ViewHolder> implements ListItem {
    /**
     * Stays -1 until a subclass assigns it. ItemList matches identifiers with ==, so unassigned
     * items all share -1.
     */
    protected long identifier = -1;
    private boolean selected;

    public long getIdentifier() {
        return identifier;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public abstract VH getViewHolder(View view);

    /**
     * Shows the selection on the row view (its background follows the selected state).
     */
    public void bindView(VH holder, List<Object> payloads) {
        // Only the selected state is applied here; subclasses bind the rest of the row.
        holder.itemView.setSelected(selected);
    }

    /**
     * Distinguishes row kinds, so rows with different layouts get separate view types.
     */
    public abstract int getType();

    public abstract int getLayoutRes();
}
