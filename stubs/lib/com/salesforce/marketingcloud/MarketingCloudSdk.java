// Stand-in for the Marketing Cloud SDK's entry class: init completes on the main looper, no network, state in memory.
package com.salesforce.marketingcloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.salesforce.marketingcloud.analytics.AnalyticsManager;
import com.salesforce.marketingcloud.messages.inbox.InboxMessageManager;
import com.salesforce.marketingcloud.registration.RegistrationManager;

import java.util.ArrayList;
import java.util.List;

public final class MarketingCloudSdk {

    private static final String TAG = "MarketingCloudSdk";
    private static final List<WhenReadyListener> waiting = new ArrayList<>();
    private static int logLevel = Log.WARN;
    private static MCLogListener logListener;
    private static MarketingCloudSdk instance;

    private final MarketingCloudConfig config;
    private final AnalyticsManager analyticsManager;
    private final RegistrationManager registrationManager;
    private final InboxMessageManager inboxMessageManager;

    private MarketingCloudSdk(MarketingCloudConfig config) {
        this.config = config;
        analyticsManager = new AnalyticsManager(config.analyticsEnabled());
        registrationManager = new RegistrationManager();
        inboxMessageManager = new InboxMessageManager();
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static void setLogListener(MCLogListener listener) {
        logListener = listener;
    }

    /** Completes on the main looper: the listener gets COMPLETED, then every waiting requestSdk listener runs. */
    public static void init(Context context, MarketingCloudConfig config, InitializationListener listener) {
        // Always reports COMPLETED with no exception, whatever the config, whereas the real SDK's
        // init can end in FAILED. The report and the waiting listeners run only when the main
        // looper runs this posted task.
        new Handler(Looper.getMainLooper()).post(() -> {
            List<WhenReadyListener> ready;
            synchronized (MarketingCloudSdk.class) {
                instance = new MarketingCloudSdk(config);
                ready = new ArrayList<>(waiting);
                waiting.clear();
            }
            log(Log.INFO, "init completed");
            if (listener != null) {
                listener.complete(new InitializationStatus(InitializationStatus.Status.COMPLETED, null));
            }
            for (WhenReadyListener l : ready) {
                l.ready(instance);
            }
        });
    }

    /** Null until init has completed. */
    public static MarketingCloudSdk getInstance() {
        return instance;
    }

    /** Calls back at once when init has completed, otherwise as soon as it does. */
    public static void requestSdk(WhenReadyListener listener) {
        MarketingCloudSdk sdk;
        synchronized (MarketingCloudSdk.class) {
            sdk = instance;
            if (sdk == null) {
                waiting.add(listener);
                return;
            }
        }
        listener.ready(sdk);
    }

    private static void log(int level, String message) {
        if (logListener != null && level >= logLevel) {
            logListener.out(level, TAG, message, null);
        }
    }

    public MarketingCloudConfig getMarketingCloudConfig() {
        return config;
    }

    public AnalyticsManager getAnalyticsManager() {
        return analyticsManager;
    }

    public RegistrationManager getRegistrationManager() {
        return registrationManager;
    }

    public InboxMessageManager getInboxMessageManager() {
        return inboxMessageManager;
    }

    public interface InitializationListener {
        void complete(InitializationStatus status);
    }

    public interface WhenReadyListener {
        void ready(MarketingCloudSdk sdk);
    }
}
