package com.dalmeria.cattorrent.multiselect;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.dalmeria.cattorrent.adapter.ItemHelper;
import com.dalmeria.cattorrent.items.BaseItem;
import com.dalmeria.cattorrent.select.SelectionExtension;
import com.dalmeria.cattorrent.selection.SelectionMode;

/**
 * Multi-selection in the activity's action mode: a long click starts it with that row selected,
 * clicks toggle rows while it runs, and it ends (clearing the selection) when the last row is
 * deselected or the mode is closed.
 */
public class MultiSelect<Item extends BaseItem> {
    private final SelectionExtension<Item> selection;
    private final int menuRes;
    private final SelectionMode.Callback callback;
    private ActionMode actionMode;

    public MultiSelect(ItemHelper<Item> adapter, int menuRes, SelectionMode.Callback callback) {
        this.selection = adapter.getExtension(SelectionExtension.class);
        this.menuRes = menuRes;
        this.callback = callback;
    }

    /**
     * @return the started action mode, null when none was started (one already runs)
     */
    public Object onLongClick(AppCompatActivity activity, int position) {
        // Only one action mode runs at a time, so a long click while one is active is ignored.
        if (actionMode != null) {
            return null;
        }
        actionMode = activity.startSupportActionMode(new ActionModeCallback());
        // startSupportActionMode gives null when creation is cancelled. The row is selected only
        // once the mode exists.
        if (actionMode != null) {
            selection.select(position);
        }
        return actionMode;
    }

    /**
     * @return true when the click toggled the row's selection, null when no action mode runs
     */
    public Boolean onClick(Item item) {
        if (actionMode == null) {
            return null;
        }
        selection.toggle(item);
        // Deselecting the last row ends the mode; onDestroyActionMode then resets the field and
        // the selection.
        if (selection.getSelectedItems().isEmpty()) {
            actionMode.finish();
        }
        return true;
    }

    public boolean isActive() {
        return actionMode != null;
    }

    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(menuRes, menu);
            // Returning false cancels the mode, so onLongClick returns null and selects nothing.
            return callback.onCreate(new SelectionMode(mode), menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return callback.onPrepare(new SelectionMode(mode), menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return callback.onItemClicked(new SelectionMode(mode), item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Reset first, so isActive turns false and a later long click can start a new mode.
            actionMode = null;
            // Clears every selection, whether the mode ended on the last deselect or was closed by
            // the user.
            selection.deselect();
            callback.onDestroy(new SelectionMode(mode));
        }
    }
}
