/*
 * Sets up process-wide services when the app starts and serves as the target for Marketing Cloud
 * SDK callbacks. onCreate configures and starts the SDK with this object as the initialization
 * listener. It then initializes the app's managers, Realm, a Picasso builder with a memory-sized
 * cache, and Firebase. The static context, resources and picassoBuilder fields are filled in
 * during onCreate and stay null before it runs. When initialization is usable, complete() tracks a
 * page view and registers for registration events. Geofence and proximity responses are turned
 * into MCGeofence and MCBeacon objects and appended to the lists held by MCLocationManager.
 */
package com.daltetra.trmedit.gui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.multidex.MultiDex;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.FirebaseApp;
import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.network.NetworkManager;
import com.daltetra.trmedit.comm.network.NetworkManagerNewApi;
import com.daltetra.trmedit.data.MCBeacon;
import com.daltetra.trmedit.data.MCGeofence;
import com.daltetra.trmedit.data.MCLocationManager;
import com.daltetra.trmedit.data.database.CommonDataLoader;
import com.daltetra.trmedit.data.database.JourneyLoader;
import com.daltetra.trmedit.utils.FontManager;
import com.daltetra.trmedit.utils.Session;
import com.daltetra.trmedit.utils.Settings;
import com.salesforce.marketingcloud.InitializationStatus;
import com.salesforce.marketingcloud.MCLogListener;
import com.salesforce.marketingcloud.MarketingCloudConfig;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.messages.Region;
import com.salesforce.marketingcloud.messages.RegionMessageManager;
import com.salesforce.marketingcloud.messages.geofence.GeofenceMessageResponse;
import com.salesforce.marketingcloud.messages.proximity.ProximityMessageResponse;
import com.salesforce.marketingcloud.notifications.NotificationManager;
import com.salesforce.marketingcloud.notifications.NotificationMessage;
import com.salesforce.marketingcloud.registration.Registration;
import com.salesforce.marketingcloud.registration.RegistrationManager;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;

import java.util.Locale;

public class TrasmediterraneaApplication extends Application implements MarketingCloudSdk.InitializationListener, RegistrationManager.RegistrationEventListener, RegionMessageManager.GeofenceMessageResponseListener, RegionMessageManager.ProximityMessageResponseListener, NotificationManager.NotificationBuilder {
    public static final String MAIL = "currentmail";
    public static final String TOKEN = "token";
    public static final String PASSWORD = "currentpassword";
    public static final String SHARED_PREFERENCES_NAME = "trasme";
    /**
     * These flags feed the SDK configuration in onCreate. LOCATION_ENABLED controls geofencing and
     * ANALYTICS_ENABLED controls both analytics options.
     */
    public static final boolean ANALYTICS_ENABLED = true;
    public static final boolean PROXIMITY_ENABLED = false;
    public static final boolean WAMA_ENABLED = true;
    public static final boolean CLOUD_PAGES_ENABLED = true;
    public static final boolean LOCATION_ENABLED = false;
    // *** CONSTANTS ***
    private static final String TAG = "TrasApplication";
    /**
     * Set from getResources() in onCreate, so this is null if read before the application has been
     * created.
     */
    public static Resources resources;
    // *** STATIC ATTRIBUTES ***
    @SuppressLint("StaticFieldLeak")
    public static Context context;
    /**
     * Configured in onCreate with the memory cache and failure listener. Users of the field build
     * their Picasso instance from it.
     */
    public static Picasso.Builder picassoBuilder;

    @Override
    public void onCreate() {
        super.onCreate();

        // Log.ERROR is above Log.DEBUG, so while the level stays at ERROR the debug block in
        // onRegistrationReceived is skipped.
        MarketingCloudSdk.setLogLevel( Log.ERROR );
        MarketingCloudSdk.setLogListener( new MCLogListener.AndroidLogListener() );
        MarketingCloudConfig config = MarketingCloudConfig.builder()
                .setApplicationId( "YOUR_APPLICATION_ID" )
                .setAccessToken( "YOUR_ACCESS_TOKEN" )
                .setGcmSenderId( "YOUR_GCM_SENDER_ID" )
                .setAnalyticsEnabled( ANALYTICS_ENABLED )
                .setGeofencingEnabled( LOCATION_ENABLED )
                .setPiAnalyticsEnabled( ANALYTICS_ENABLED )
                .setProximityEnabled( PROXIMITY_ENABLED )
                .setCloudPagesEnabled( CLOUD_PAGES_ENABLED )
                .setNotificationSmallIconResId( R.drawable.status_bar_icon )
                .setNotificationChannelName( "My Notifications" )
                .setCloudPageRecipient(CloudPageActivity.class)
                .build();
        // Passing this as the listener means complete() receives the initialization result, which
        // may arrive after onCreate continues.
        MarketingCloudSdk.init( this, config, this);

        Settings.logDebug("TrasmediterraneaApplication");

        context = getApplicationContext();
        resources = getResources();

        Settings.initialize(this);
        // Settings is initialized on the line above, before its stored promotion code is cleared.
        Settings.clearStoredActivePromotionCode();

        // --- Initialize network manager
        NetworkManager.initialize(this);
        NetworkManagerNewApi.initialize(this);

        FontManager.initialize(this);

        CommonDataLoader.initialize(this);
        JourneyLoader.initialize(this);

        // Session is given the private shared preferences file named by SHARED_PREFERENCES_NAME.
        Session.initialize(getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE), getApplicationContext());


        // Realm.init must run before the configuration is built and set as the default.
        Realm.init(this);
        // Schema version 1 with a migration callback that makes no changes.
        RealmConfiguration config1 = new RealmConfiguration.Builder().
                schemaVersion(1).
                migration(new RealmMigration() {
                    @Override
                    public void migrate(@NonNull DynamicRealm realm, long oldVersion, long newVersion) {

                    }
                }).
                        build();
        // Realm.getDefaultInstance callers use this configuration from now on.
        Realm.setDefaultConfiguration(config1);


        picassoBuilder = new Picasso.Builder(getApplicationContext());
        // The memory cache is 10% of the memory available at startup, measured once, and never
        // more than 10% of the app's heap.
        picassoBuilder.memoryCache(new LruCache(getBytesForMemCache(10)));
        picassoBuilder.listener(new Picasso.Listener() {
            @Override
            public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                // Failed image loads are only printed and are not otherwise reported.
                exception.printStackTrace();
            }

        });



        FirebaseApp.initializeApp(this);

    }

    /**
     * Returns the given percentage of currently available memory in bytes, or of the app's heap
     * when that is smaller. For example, 10% of 3,000,000,000 gives 300,000,000.
     */
    private int getBytesForMemCache(int percentage){
        // getMemoryInfo fills info in place, giving availMem as the device's currently available
        // memory.
        android.app.ActivityManager.MemoryInfo info=new ActivityManager.MemoryInfo();
        ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        // Example: with 3,000,000,000 bytes available and a heap limit of 268,435,456 bytes, the
        // heap limit wins, and 10% gives 26,843,545 after the int cast drops the fraction.
        double available=Math.min(info.availMem, Runtime.getRuntime().maxMemory());
        return (int) ((percentage * available)/100);
    }

    /**
     * Only writes an info log entry.
     */
    public void permisosOk(){
        Log.i("TrasmeUp", "Permisos concedidos");
    }



    @Override
    public void complete(@NonNull InitializationStatus status) {

        // isUsable covers both full completion and completion with degraded functionality, so both
        // reach the tracking and registration below.
        if(status.isUsable()) {
            MarketingCloudSdk sdk = MarketingCloudSdk.getInstance();

            Log.e(TAG, "Marketing Cloud Sdk inited." + sdk.getRegistrationManager().getDeviceId());

            sdk.getAnalyticsManager()
                    .trackPageView("data://ReadyAimFireCompleted", "Marketing Cloud SDK Initialization Complete");

            sdk.getRegistrationManager()
                    .registerForRegistrationEvents(this);

            // In the degraded case, a Google Play Services problem that the user can resolve
            // produces a system error notification.
            if(status.status() == InitializationStatus.Status.COMPLETED_WITH_DEGRADED_FUNCTIONALITY) {
                GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();

                if(gaa.isUserResolvableError(status.playServicesStatus())) {
                    Log.i(TAG, String.format(Locale.ENGLISH, "Google Play Services Availability: %s", status.playServicesMessage()));
                    gaa.showErrorNotification(this, status.playServicesStatus());
                } else if(status.messagingPermissionError()) {
                } else if(status.sslProviderEnablementError()) {
                }
            }

        } else {
            // An unusable SDK is only logged, together with the unrecoverable exception, and
            // nothing else is set up.
            Log.e(TAG, "Marketing Cloud Sdk init failed.", status.unrecoverableException());
        }

    }

    @NonNull
    @Override
    public NotificationCompat.Builder setupNotificationBuilder(@NonNull Context context, @NonNull NotificationMessage message) {
        // Returns the SDK's default builder unchanged for every notification message.
        return NotificationManager.setupNotificationBuilder(context, message);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can be
        // loaded from the start.
        MultiDex.install(this);
    }

    @Override
    public void onRegistrationReceived(Registration registration) {

        MarketingCloudSdk.getInstance().getAnalyticsManager()
                .trackPageView("data://RegistrationEvent", "Registration Event Completed");

        // Log.DEBUG is 3, so this block runs only when the SDK log level is DEBUG or VERBOSE.
        if(MarketingCloudSdk.getLogLevel() <= Log.DEBUG) {
            Log.d(TAG, "Marketing Cloud update occurred.");
            Log.d(TAG, "Device ID:" + registration.deviceId());
            // The system token is never printed, only whether one is present.
            Log.d(TAG, "Device Token:" + (registration.systemToken() != null ? "<hidden>" : null));
            Log.d(TAG, "Subscriber key:" + registration.contactKey());
            Log.d(TAG, "Tags: " + registration.tags());
            Log.d(TAG, "Language: " + registration.locale());
            // Logs the current time at logging, not a time taken from the registration.
            Log.d(TAG, String.format("Last sent: %1$d", System.currentTimeMillis()));
        }
    }

    @Override
    public void onGeofenceMessageResponse(GeofenceMessageResponse geofenceMessageResponse) {

        MCGeofence geofence;
        // Each fence is appended without checking for existing entries, so a repeated response
        // adds repeated geofences.
        for (Region region : geofenceMessageResponse.fences()) {
            geofence = new MCGeofence();
            LatLng coordenates = new LatLng(region.center().latitude(), region.center().longitude());
            geofence.setCoordenates(coordenates);
            // The region's own radius is copied directly, and the center is converted to a maps
            // LatLng above.
            geofence.setRadius(region.radius());
            geofence.setName(region.name());
            MCLocationManager.getInstance().getGeofences().add(geofence);

        }

    }

    @Override
    public void onProximityMessageResponse(ProximityMessageResponse proximityMessageResponse) {
        MCBeacon beacon;
        for (Region region : proximityMessageResponse.beacons()) {
            beacon = new MCBeacon();
            LatLng coordenates = new LatLng(region.center().latitude(), region.center().longitude());
            beacon.setCoordenates(coordenates);
            beacon.setRadius(getResources().getInteger(R.integer.animation_duration));
            beacon.setName(region.name());
            // The beacon's guid is the region's proximity UUID.
            beacon.setGuid(region.proximityUuid());
            MCLocationManager.getInstance().getBeacons().add(beacon);

        }

    }
}
