// Stand-in for com.renraria.torrent_search.model.category.Category of the torrent_search library (no registry serves it).
package com.renraria.torrent_search.model.category;

public class Category {
    private final String name;

    public Category(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
