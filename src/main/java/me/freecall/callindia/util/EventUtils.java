package me.freecall.callindia.util;

import me.freecall.callindia.analytics.AnalyticsBase;

/**
 * One-shot event markers, kept as empty files in the app's files directory, and plain
 * analytics events.
 */
public class EventUtils {

    public static boolean hasEvent(String name) {
        return FileUtils.fileExists(name);
    }

    public static void saveEvent(String name) {
        FileUtils.createFile(name);
    }

    /**
     * Sends an analytics event that carries only the common parameters.
     */
    public static void reportEvent(final String name) {
        new AnalyticsBase() {
            {
                init(name);
            }
        }.send();
    }
}
