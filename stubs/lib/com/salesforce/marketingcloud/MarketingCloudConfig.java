// Stand-in for the Marketing Cloud SDK's MarketingCloudConfig: the settings passed to MarketingCloudSdk.init.
package com.salesforce.marketingcloud;

public final class MarketingCloudConfig {

    private final String applicationId;
    private final String accessToken;
    private final String gcmSenderId;
    private final boolean analyticsEnabled;
    private final boolean geofencingEnabled;
    private final boolean piAnalyticsEnabled;
    private final boolean proximityEnabled;
    private final boolean cloudPagesEnabled;
    private final int notificationSmallIconResId;
    private final String notificationChannelName;
    private final Class<?> cloudPageRecipient;

    private MarketingCloudConfig(Builder b) {
        applicationId = b.applicationId;
        accessToken = b.accessToken;
        gcmSenderId = b.gcmSenderId;
        analyticsEnabled = b.analyticsEnabled;
        geofencingEnabled = b.geofencingEnabled;
        piAnalyticsEnabled = b.piAnalyticsEnabled;
        proximityEnabled = b.proximityEnabled;
        cloudPagesEnabled = b.cloudPagesEnabled;
        notificationSmallIconResId = b.notificationSmallIconResId;
        notificationChannelName = b.notificationChannelName;
        cloudPageRecipient = b.cloudPageRecipient;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String applicationId() { return applicationId; }
    public String accessToken() { return accessToken; }
    public String gcmSenderId() { return gcmSenderId; }
    public boolean analyticsEnabled() { return analyticsEnabled; }
    public boolean geofencingEnabled() { return geofencingEnabled; }
    public boolean piAnalyticsEnabled() { return piAnalyticsEnabled; }
    public boolean proximityEnabled() { return proximityEnabled; }
    public boolean cloudPagesEnabled() { return cloudPagesEnabled; }
    public int notificationSmallIconResId() { return notificationSmallIconResId; }
    public String notificationChannelName() { return notificationChannelName; }
    public Class<?> cloudPageRecipient() { return cloudPageRecipient; }

    public static final class Builder {
        private String applicationId;
        private String accessToken;
        private String gcmSenderId;
        private boolean analyticsEnabled;
        private boolean geofencingEnabled;
        private boolean piAnalyticsEnabled;
        private boolean proximityEnabled;
        private boolean cloudPagesEnabled;
        private int notificationSmallIconResId;
        private String notificationChannelName;
        private Class<?> cloudPageRecipient;

        public Builder setApplicationId(String value) { applicationId = value; return this; }
        public Builder setAccessToken(String value) { accessToken = value; return this; }
        public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }
        public Builder setAnalyticsEnabled(boolean value) { analyticsEnabled = value; return this; }
        public Builder setGeofencingEnabled(boolean value) { geofencingEnabled = value; return this; }
        public Builder setPiAnalyticsEnabled(boolean value) { piAnalyticsEnabled = value; return this; }
        public Builder setProximityEnabled(boolean value) { proximityEnabled = value; return this; }
        public Builder setCloudPagesEnabled(boolean value) { cloudPagesEnabled = value; return this; }
        public Builder setNotificationSmallIconResId(int value) { notificationSmallIconResId = value; return this; }
        public Builder setNotificationChannelName(String value) { notificationChannelName = value; return this; }
        public Builder setCloudPageRecipient(Class<?> value) { cloudPageRecipient = value; return this; }

        public MarketingCloudConfig build() {
            return new MarketingCloudConfig(this);
        }
    }
}
