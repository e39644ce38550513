// Stand-in for the Marketing Cloud SDK's RegionMessageManager: only the listener types the app implements.
package com.salesforce.marketingcloud.messages;

import com.salesforce.marketingcloud.messages.geofence.GeofenceMessageResponse;
import com.salesforce.marketingcloud.messages.proximity.ProximityMessageResponse;

public interface RegionMessageManager {

    interface GeofenceMessageResponseListener {
        void onGeofenceMessageResponse(GeofenceMessageResponse response);
    }

    interface ProximityMessageResponseListener {
        void onProximityMessageResponse(ProximityMessageResponse response);
    }
}
