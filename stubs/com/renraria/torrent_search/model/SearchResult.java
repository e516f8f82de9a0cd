// Stand-in for com.renraria.torrent_search.model.SearchResult of the torrent_search library (no registry serves it).
package com.renraria.torrent_search.model;

import com.renraria.torrent_search.model.category.Category;

import java.util.Collection;

public class SearchResult {
    private final String name;
    private final long size;
    private final int seeders;
    private final int leechers;
    private final Collection<Category> categories;
    private final String trackerUrl;
    private final String trackerName;
    private final String magnetUrl;

    public SearchResult(String name, long size, int seeders, int leechers, Collection<Category> categories,
                        String trackerUrl, String trackerName, String magnetUrl) {
        this.name = name;
        this.size = size;
        this.seeders = seeders;
        this.leechers = leechers;
        this.categories = categories;
        this.trackerUrl = trackerUrl;
        this.trackerName = trackerName;
        this.magnetUrl = magnetUrl;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public int getSeeders() {
        return seeders;
    }

    public int getLeechers() {
        return leechers;
    }

    public Collection<Category> getCategories() {
        return categories;
    }

    public String getTrackerUrl() {
        return trackerUrl;
    }

    public String getTrackerName() {
        return trackerName;
    }

    public String getMagnetUrl() {
        return magnetUrl;
    }
}
