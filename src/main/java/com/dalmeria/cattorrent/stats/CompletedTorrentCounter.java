/*
 * Keeps a running count of completed torrents in the default shared preferences, reading the
 * stored value, adding one and writing it back with apply.
 */
package com.dalmeria.cattorrent.stats;

import android.content.Context;
import android.content.SharedPreferences;
import androidx.preference.PreferenceManager;

public class CompletedTorrentCounter {

    public static void incrementCompletedCount(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int completedCount = sharedPreferences.getInt("completed_torrents_count", 0);
        // The count stops at the largest int, so it never wraps to a negative value.
        if (completedCount < Integer.MAX_VALUE) {
            completedCount++;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("completed_torrents_count", completedCount);
            editor.apply();
        }
    }

}
