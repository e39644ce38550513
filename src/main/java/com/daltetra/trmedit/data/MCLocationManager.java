package com.daltetra.trmedit.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds, for the whole process, the geofences and beacons the marketing SDK has reported.
 */
public class MCLocationManager {

    private static MCLocationManager instance;

    private final List<MCGeofence> geofences = new ArrayList<>();
    private final List<MCBeacon> beacons = new ArrayList<>();

    public static synchronized MCLocationManager getInstance() {
        if (instance == null)
            instance = new MCLocationManager();
        return instance;
    }

    public List<MCGeofence> getGeofences() {
        return geofences;
    }

    public List<MCBeacon> getBeacons() {
        return beacons;
    }
}
