/*
 * Keeps an in-memory map from local locations to remote locations, loaded once from the
 * "remote_roots" preference when the object is constructed. Each change to the map is followed by
 * save, which rewrites the whole preference as "local,remote" pairs joined by ';'. This keeps the
 * map and the stored string in step. Lookups read only the map and never touch preferences.
 */
package com.dalmeria.cattorrent.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import androidx.preference.PreferenceManager;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

class RemoteRoots {
    private final Context context;
    private final Map<HierarchicalUri, HierarchicalUri> remotes;

    RemoteRoots(Context context) {
        this.context = context;
        remotes = load();
    }

    private void save() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String joined = Joiner.on(';').withKeyValueSeparator(",").join(remotes);
        preferences.edit().putString("remote_roots", joined).apply();
    }

    private Map<HierarchicalUri, HierarchicalUri> load() {
        final Map<HierarchicalUri, HierarchicalUri> mapOfRemotes = new HashMap<>();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String remotesStr = preferences.getString("remote_roots", null);

        if (remotesStr == null ) {
            return mapOfRemotes;
        }


        // Each ';' piece is trimmed and split at its ',' into a local key and a remote value.
        Map<String, String> storedRemotes = Splitter.on(';').trimResults().withKeyValueSeparator(",").split(remotesStr);

        for (Map.Entry<String, String> entry : storedRemotes.entrySet()) {
            // A pair that fails to parse is skipped, so the remaining pairs still load.
            try {
                final HierarchicalUri local = HierarchicalUri.parse(entry.getKey());
                final HierarchicalUri remote = HierarchicalUri.parse(entry.getValue());
                mapOfRemotes.put(local, remote);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        return mapOfRemotes;
    }


    /**
     * The Android Uri is parsed again from its string form. If parsing fails, nothing is stored
     * and nothing is saved.
     */
    void addRemote(Uri remote, HierarchicalUri local) {
        try {
            remotes.put(local, HierarchicalUri.parse(remote.toString()));
            save();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

    }

    /**
     * Saves even when no remote was mapped for this location.
     */
    void removeRemote(HierarchicalUri localLocation) {
        remotes.remove(localLocation);
        save();
    }

    /**
     * Returns null when no remote is mapped for the local location.
     */
    HierarchicalUri getRemote(HierarchicalUri local) {
        return remotes.get(local);
    }

}
