/*
 * Maps the id of a selected menu item to the category of torrents a screen shows. Ids without a
 * match, including any unknown id, fall back to ALL, so the caller always gets a usable value.
 */
package com.dalmeria.piratecat.model;

import com.dalmeria.piratecat.R;

public enum ScreenType {
    ALL,
    DOWNLOADING,
    SEEDING,
    ACTIVE,
    INACTIVE,
    DONE;

    /**
     * Maps a menu item id to its category; an id that matches no case yields ALL.
     */
    public static ScreenType getScreenType(int sectionNumber) {
        ScreenType result;
        switch (sectionNumber) {
            case R.id.menu_item_all:
                result = ScreenType.ALL;
                break;
            case R.id.menu_item_downloading:
                result = ScreenType.DOWNLOADING;
                break;
            case R.id.menu_item_seeding:
                result = ScreenType.SEEDING;
                break;
            case R.id.menu_item_done:
                result = ScreenType.DONE;
                break;
            case R.id.menu_item_active:
                result = ScreenType.ACTIVE;
                break;
            case R.id.menu_item_inactive:
                result = ScreenType.INACTIVE;
                break;
            default:
                result = ScreenType.ALL;
        }
        return result;
    }
}
