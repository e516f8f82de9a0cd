/*
 * Lists the torrent list filters and maps each filter menu item id to one of them.
 */
package com.dalmeria.piratecat.model;

import com.dalmeria.piratecat.R;

public enum TorrentFilter {
    ALL,
    DOWNLOADING,
    SEEDING,
    ACTIVE,
    INACTIVE,
    DONE;

    /**
     * Any id not matched here, including ids from other menus, falls back to ALL, just like the
     * all menu item.
     */
    public static TorrentFilter fromMenuId(int menuId) {
        switch (menuId) {
            case R.id.menu_item_active:
                return ACTIVE;
            case R.id.menu_item_all:
                return ALL;
            case R.id.menu_item_done:
                return DONE;
            case R.id.menu_item_downloading:
                return DOWNLOADING;
            case R.id.menu_item_inactive:
                return INACTIVE;
            case R.id.menu_item_seeding:
                return SEEDING;
        }

        return ALL;
    }
}
