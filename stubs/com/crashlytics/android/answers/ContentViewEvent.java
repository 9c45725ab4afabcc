// Stand-in for Answers' ContentViewEvent: not the real library; a content-view event with its type,
// name and custom attributes, for Answers.logContentView.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class ContentViewEvent {

    private String contentType;
    private String contentName;
    private final Map<String, String> customAttributes = new LinkedHashMap<>();

    public ContentViewEvent putContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public ContentViewEvent putContentName(String contentName) {
        this.contentName = contentName;
        return this;
    }

    public ContentViewEvent putCustomAttribute(String key, String value) {
        customAttributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return "contentType=" + contentType + ", contentName=" + contentName + ", " + customAttributes;
    }
}
