// Stand-in for the Marketing Cloud SDK's NotificationMessage: a push message; carried as an intent extra.
package com.salesforce.marketingcloud.notifications;

import java.io.Serializable;

public final class NotificationMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String alert;
    private final String url;

    public NotificationMessage(String alert, String url) {
        this.alert = alert;
        this.url = url;
    }

    public String alert() {
        return alert;
    }

    public String url() {
        return url;
    }
}
