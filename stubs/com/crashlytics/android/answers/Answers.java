// Stand-in for Crashlytics Answers (not served by any registry): logs custom events through slf4j.
package com.crashlytics.android.answers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Answers {
    private static final Logger LOG = LoggerFactory.getLogger(Answers.class);
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    /**
     * Only logs, whereas Answers sends the event to its service.
     */
    public void logCustom(CustomEvent event) {
        LOG.info("Event {}", event);
    }
}
