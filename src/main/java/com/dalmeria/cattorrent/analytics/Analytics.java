/*
 * Forwards events to Answers through one shared instance; logEvent, send and track all do the same
 * thing.
 */
package com.dalmeria.cattorrent.analytics;

import com.crashlytics.android.answers.Answers;

/**
 * Sends analytics events to Answers.
 */
public final class Analytics {
    private static final Analytics instance = new Analytics();

    public static Analytics getInstance() {
        return instance;
    }

    public void logEvent(AnalyticsEvent event) {
        // The wrapped CustomEvent is read through package access.
        Answers.getInstance().logCustom(event.event);
    }

    public void send(AnalyticsEvent event) {
        logEvent(event);
    }

    public void track(AnalyticsEvent event) {
        logEvent(event);
    }
}
