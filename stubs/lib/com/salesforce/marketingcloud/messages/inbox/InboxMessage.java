// Stand-in for the Marketing Cloud SDK's InboxMessage: one cloud page message held in the inbox.
package com.salesforce.marketingcloud.messages.inbox;

import java.util.Date;

public final class InboxMessage {

    private final String id;
    private final String subject;
    private final String url;
    private final Date startDateUtc;
    private volatile boolean read;

    public InboxMessage(String id, String subject, String url, Date startDateUtc) {
        this.id = id;
        this.subject = subject;
        this.url = url;
        this.startDateUtc = startDateUtc;
    }

    public String id() {
        return id;
    }

    public String subject() {
        return subject;
    }

    public String url() {
        return url;
    }

    public Date startDateUtc() {
        return startDateUtc;
    }

    public boolean read() {
        return read;
    }

    void markRead() {
        read = true;
    }
}
