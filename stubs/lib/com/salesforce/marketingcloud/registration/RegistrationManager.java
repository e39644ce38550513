// Stand-in for the Marketing Cloud SDK's RegistrationManager: tags, attributes and contact key are kept in memory.
package com.salesforce.marketingcloud.registration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class RegistrationManager {

    /**
     * A new random id for each instance, so it changes on every restart, unlike the SDK, which
     * keeps its device id across launches.
     */
    private final String deviceId = UUID.randomUUID().toString();
    private final Set<String> tags = new LinkedHashSet<>();
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<RegistrationEventListener> listeners = new ArrayList<>();
    private String contactKey;
    private Registration registration;

    public RegistrationManager() {
        registration = snapshot();
    }

    public String getDeviceId() {
        return deviceId;
    }

    /** The registration as of the last commit. */
    public synchronized Registration getRegistration() {
        return registration;
    }

    public Editor edit() {
        return new Editor();
    }

    public synchronized void registerForRegistrationEvents(RegistrationEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private Registration snapshot() {
        return new Registration(deviceId, contactKey, Locale.getDefault().toString(), tags, attributes);
    }

    public interface RegistrationEventListener {
        void onRegistrationReceived(Registration registration);
    }

    /** Changes take effect on commit(), which reports the new Registration to the registered listeners. */
    public final class Editor {
        private final Set<String> added = new LinkedHashSet<>();
        private final Set<String> removed = new LinkedHashSet<>();
        private final Map<String, String> newAttributes = new LinkedHashMap<>();
        private String newContactKey;
        private boolean contactKeySet;

        private Editor() {
        }

        public Editor addTag(String tag) {
            removed.remove(tag);
            added.add(tag);
            return this;
        }

        public Editor addTags(String... tags) {
            return addTags(Arrays.asList(tags));
        }

        public Editor addTags(Iterable<String> tags) {
            for (String tag : tags) {
                addTag(tag);
            }
            return this;
        }

        public Editor removeTag(String tag) {
            added.remove(tag);
            removed.add(tag);
            return this;
        }

        public Editor setAttribute(String key, String value) {
            newAttributes.put(key, value);
            return this;
        }

        public Editor setContactKey(String contactKey) {
            newContactKey = contactKey;
            contactKeySet = true;
            return this;
        }

        public boolean commit() {
            Registration committed;
            List<RegistrationEventListener> notify;
            synchronized (RegistrationManager.this) {
                tags.removeAll(removed);
                tags.addAll(added);
                attributes.putAll(newAttributes);
                if (contactKeySet) {
                    contactKey = newContactKey;
                }
                registration = committed = snapshot();
                notify = new ArrayList<>(listeners);
            }
            // Listeners run at once on the committing thread, unlike the SDK, which reports a
            // registration only after its server call.
            for (RegistrationEventListener listener : notify) {
                listener.onRegistrationReceived(committed);
            }
            return true;
        }
    }
}
