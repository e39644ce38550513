// Stand-in for the Marketing Cloud SDK's Registration: a snapshot of the device's registration after a commit.
package com.salesforce.marketingcloud.registration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class Registration {

    private final String deviceId;
    private final String contactKey;
    private final String locale;
    private final Set<String> tags;
    private final Map<String, String> attributes;

    Registration(String deviceId, String contactKey, String locale, Set<String> tags, Map<String, String> attributes) {
        this.deviceId = deviceId;
        this.contactKey = contactKey;
        this.locale = locale;
        this.tags = Collections.unmodifiableSet(new LinkedHashSet<>(tags));
        this.attributes = Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
    }

    public String deviceId() {
        return deviceId;
    }

    public String contactKey() {
        return contactKey;
    }

    /** No push token: the stand-in has no messaging service. */
    public String systemToken() {
        return null;
    }

    public String locale() {
        return locale;
    }

    public Set<String> tags() {
        return tags;
    }

    public Map<String, String> attributes() {
        return attributes;
    }
}
