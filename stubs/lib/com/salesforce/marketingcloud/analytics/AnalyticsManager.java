// Stand-in for the Marketing Cloud SDK's AnalyticsManager: page views are kept in memory, none are sent.
package com.salesforce.marketingcloud.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AnalyticsManager {

    private final boolean enabled;
    private final List<PageView> pageViews = Collections.synchronizedList(new ArrayList<>());

    public AnalyticsManager(boolean enabled) {
        this.enabled = enabled;
    }

    public void trackPageView(String url, String title) {
        trackPageView(url, title, null, null);
    }

    public void trackPageView(String url, String title, String item, String search) {
        if (enabled) {
            pageViews.add(new PageView(url, title, item, search));
        }
    }

    /** The page views tracked so far, oldest first. */
    public List<PageView> getPageViews() {
        synchronized (pageViews) {
            return new ArrayList<>(pageViews);
        }
    }

    public static final class PageView {
        public final String url;
        public final String title;
        public final String item;
        public final String search;

        PageView(String url, String title, String item, String search) {
            this.url = url;
            this.title = title;
            this.item = item;
            this.search = search;
        }
    }
}
