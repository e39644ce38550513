// Stand-in for the Marketing Cloud SDK's InboxMessageManager: a process-wide in-memory inbox fed by deliver().
package com.salesforce.marketingcloud.messages.inbox;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class InboxMessageManager {

    private static final List<InboxMessage> inbox = new ArrayList<>();

    /** The stand-in's entry for an arriving message; it replaces a held message with the same id. */
    public static void deliver(InboxMessage message) {
        synchronized (inbox) {
            inbox.removeIf(m -> Objects.equals(m.id(), message.id()));
            inbox.add(message);
        }
    }

    /** A copy, in order of arrival. */
    public List<InboxMessage> getMessages() {
        synchronized (inbox) {
            return new ArrayList<>(inbox);
        }
    }

    public void setMessageRead(InboxMessage message) {
        message.markRead();
    }

    public void deleteMessage(InboxMessage message) {
        synchronized (inbox) {
            inbox.remove(message);
        }
    }
}
