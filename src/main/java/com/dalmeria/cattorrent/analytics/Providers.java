/*
 * Reports analytics as always disabled and hands out the single no-op tracker, whatever context is
 * passed.
 */
package com.dalmeria.cattorrent.analytics;

import android.app.Application;
import android.content.Context;

public final class Providers {
    public static boolean isAnalyticsEnabled(Context ctx) {
        return false;
    }

    public static Tracker getTracker(Application ctx) {
        return Tracker.instance;
    }
}
