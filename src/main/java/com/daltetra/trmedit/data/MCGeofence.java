/*
 * Holds one geofence region: its centre as a map LatLng, its radius and its name. Each field is
 * filled by its own setter.
 */
package com.daltetra.trmedit.data;

import com.google.android.gms.maps.model.LatLng;

/**
 * A geofence region reported by the marketing SDK.
 */
public class MCGeofence {

    private LatLng coordenates;
    private int radius;
    private String name;

    public void setCoordenates(LatLng coordenates) {
        this.coordenates = coordenates;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setName(String name) {
        this.name = name;
    }
}
