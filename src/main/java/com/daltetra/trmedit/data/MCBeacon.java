/*
 * Holds one beacon region: its centre as a map LatLng, its radius, its name and its guid. Each of
 * the four fields is filled by its own setter.
 */
package com.daltetra.trmedit.data;

import com.google.android.gms.maps.model.LatLng;

/**
 * A proximity beacon region reported by the marketing SDK.
 */
public class MCBeacon {

    private LatLng coordenates;
    private int radius;
    private String name;
    private String guid;

    public void setCoordenates(LatLng coordenates) {
        this.coordenates = coordenates;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
}
