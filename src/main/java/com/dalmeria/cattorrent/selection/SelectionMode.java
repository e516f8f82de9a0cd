package com.dalmeria.cattorrent.selection;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

/**
 * The action mode a multi-selection runs in.
 */
public class SelectionMode {
    /**
     * The wrapper never replaces this mode; finish is the only call it makes on it.
     */
    private final ActionMode actionMode;

    public SelectionMode(ActionMode actionMode) {
        this.actionMode = actionMode;
    }

    public void finish() {
        actionMode.finish();
    }

    /**
     * The action mode's callbacks; the mode's menu is already inflated when onCreate runs.
     */
    public interface Callback {
        boolean onCreate(SelectionMode mode, Menu menu);

        boolean onPrepare(SelectionMode mode, Menu menu);

        boolean onItemClicked(SelectionMode mode, MenuItem item);

        void onDestroy(SelectionMode mode);
    }
}
