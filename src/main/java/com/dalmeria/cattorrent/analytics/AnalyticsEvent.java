/*
 * Builds a named Answers CustomEvent with attributes; put, putAttribute and addParam are the same
 * call and return this for chaining.
 */
package com.dalmeria.cattorrent.analytics;

import com.crashlytics.android.answers.CustomEvent;

/**
 * A named event with attributes, handed to Answers by Analytics.
 */
public class AnalyticsEvent {
    final CustomEvent event;

    public AnalyticsEvent(String name) {
        event = new CustomEvent(name);
    }

    public AnalyticsEvent put(String key, Object value) {
        // Every value is stored as text: 42 becomes "42" and a null value becomes "null".
        event.putCustomAttribute(key, String.valueOf(value));
        return this;
    }

    public AnalyticsEvent putAttribute(String key, Object value) {
        return put(key, value);
    }

    public AnalyticsEvent addParam(String key, Object value) {
        return put(key, value);
    }
}
