/*
 * Sends view events to the Answers analytics service through three static methods. Each method
 * builds a ContentViewEvent with a content type and a name, then logs it through the shared
 * Answers instance. Any Exception thrown while building or logging is caught, so an analytics
 * failure does not reach the caller.
 */
package com.pelsafen.weather.helper;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

public class AnalyticsLogger {

    public static void logMenuView(String id, String filter, Object filterValue) {
        try {
            ContentViewEvent event = new ContentViewEvent()
                    .putContentType("Menu")
                    .putContentName(id);
            // The filter pair is attached only when both values are non-null, and filterValue is
            // stored through toString().
            if (filter != null && filterValue != null) {
                event.putCustomAttribute("paramName", filter)
                        .putCustomAttribute("paramValue", filterValue.toString());
            }
            Answers.getInstance().logContentView(event);
        } catch (Exception ignore) {
        }
    }

    /**
     * Logged under the same "AdRequest" content type with the fixed name "Exception"; a null
     * message is recorded as "No message".
     */
    public static void logException(Exception e) {
        try {
            ContentViewEvent event = new ContentViewEvent()
                    .putContentType("AdRequest")
                    .putContentName("Exception")
                    .putCustomAttribute("Message", e.getMessage() == null ? "No message" : e.getMessage());
            Answers.getInstance().logContentView(event);
        } catch (Exception ignore) {
        }
    }

    public static void logAdRequest(String adName) {
        try {
            ContentViewEvent event = new ContentViewEvent()
                    .putContentType("AdRequest")
                    .putContentName(adName);
            Answers.getInstance().logContentView(event);
        } catch (Exception ignore) {
        }
    }

}
