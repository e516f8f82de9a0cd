// Stand-in for the Crashlytics SDK (not served by any registry): reports go to slf4j.
package com.crashlytics.android;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Crashlytics {
    private static final Logger LOG = LoggerFactory.getLogger(Crashlytics.class);

    /**
     * Only logs locally, whereas the Crashlytics SDK records the exception for its crash reports.
     */
    public static void logException(Throwable throwable) {
        LOG.warn("Reported exception", throwable);
    }

    public static void log(String message) {
        LOG.info(message);
    }

    public static void setString(String key, String value) {
        LOG.info("{} = {}", key, value);
    }
}
