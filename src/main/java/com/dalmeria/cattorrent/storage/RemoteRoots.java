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
        final Map<HierarchicalUri, HierarchicalUri> mapOfRemoves = new HashMap<>();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String removesStr = preferences.getString("remote_roots", null);

        if (removesStr == null ) {
            return mapOfRemoves;
        }


        Map<String, String> removes = Splitter.on(';').trimResults().withKeyValueSeparator(",").split(removesStr);

        for (Map.Entry<String, String> entry : removes.entrySet()) {
            try {
                final HierarchicalUri local = HierarchicalUri.parse(entry.getKey());
                final HierarchicalUri remote = HierarchicalUri.parse(entry.getValue());
                mapOfRemoves.put(local, remote);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        return mapOfRemoves;
    }


    void addRemote(Uri remote, HierarchicalUri local) {
        try {
            remotes.put(local, HierarchicalUri.parse(remote.toString()));
            save();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

    }

    void removeRemote(HierarchicalUri localLocation) {
        remotes.remove(localLocation);
        save();
    }

    HierarchicalUri getRemote(HierarchicalUri local) {
        return remotes.get(local);
    }

}
