/*
 * Stores user-chosen favourite storage locations as a single preference string of "name =>
 * location" pairs joined by ';', and turns that string back into StorageRoot objects. Every change
 * first reads the whole list through getFavourites, then rebuilds it in a map keyed by name, and
 * then writes the joined string back. The stored string is therefore the only state shared between
 * calls, and nothing is cached in the object.
 */
package com.dalmeria.cattorrent.storage;

import android.content.Context;
import android.content.SharedPreferences;
import androidx.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.net.URISyntaxException;
import java.util.Collection;

public class FavouriteRoots {
    private final Context context;

    public FavouriteRoots(Context context) {
        this.context = context;
    }

    /**
     * A missing or empty preference gives an empty list, and an entry whose location fails to
     * parse is logged and skipped. Each favourite is built with its enabled, system and visible
     * flags all false.
     */
    Collection<? extends StorageRoot> getFavourites() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String favourites = preferences.getString("favourite_roots", null);

        final ImmutableList.Builder<StorageRoot> builder = ImmutableList.builder();
        if (favourites != null && !favourites.isEmpty()) {
            // A location holds no space, so its " => " is the last one, whatever the name holds.
            for (String entry : Splitter.on(';').split(favourites)) {
                final int separator = entry.lastIndexOf(" => ");
                try {
                    builder.add(new StorageRoot(entry.substring(0, separator), HierarchicalUri.parse(entry.substring(separator + 4)), false, false, false));
                } catch (URISyntaxException e) {
                    Crashlytics.logException(e);
                }
            }
        }

        return builder.build();
    }

    public void addFavourite(String name, HierarchicalUri uri) {
        // ';' separates the stored entries
        name = name.replaceAll(";", "");

        // The stored entries go in before the new one, so the new entry is the one kept for a
        // repeated name.
        final Collection<? extends StorageRoot> favourites = getFavourites();
        final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();

        for (StorageRoot favouriteRoot : favourites) {
            builder.put(favouriteRoot.getName(), favouriteRoot.getLocation().toString());
        }

        // A folder name may hold ';' too; escaped, it reads back as the same folder.
        builder.put(name, uri.toString().replace(";", "%3B"));

        // A new favourite replaces a stored one of the same name.
        final String result = Joiner.on(';').withKeyValueSeparator(" => ").join(builder.buildKeepingLast());

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString("favourite_roots", result).apply();
    }

    /**
     * Preferences are re-read on every call, and locations are compared with HierarchicalUri
     * equality.
     */
    public boolean isFavourite(HierarchicalUri uri) {
        for (StorageRoot root : getFavourites()) {
            if (root.getLocation().equals(uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops every favourite at this location whatever its name, then rewrites the string. If no
     * entry matches, the same entries are written back.
     */
    public void removeFavourite(HierarchicalUri uri) {
        final Collection<? extends StorageRoot> favourites = getFavourites();
        final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        for (StorageRoot favourite : favourites) {
            if (!favourite.getLocation().equals(uri)) {
                builder.put(favourite.getName(), favourite.getLocation().toString());
            }
        }
        final String result = Joiner.on(';').withKeyValueSeparator(" => ").join(builder.build());
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString("favourite_roots", result).apply();
    }
}
