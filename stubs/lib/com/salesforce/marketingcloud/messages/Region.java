// Stand-in for the Marketing Cloud SDK's Region: a geofence or beacon region named in a region message response.
package com.salesforce.marketingcloud.messages;

public final class Region {

    private final String name;
    private final LatLon center;
    private final int radius;
    private final String proximityUuid;

    public Region(String name, LatLon center, int radius, String proximityUuid) {
        this.name = name;
        this.center = center;
        this.radius = radius;
        this.proximityUuid = proximityUuid;
    }

    public String name() {
        return name;
    }

    public LatLon center() {
        return center;
    }

    /** In metres. */
    public int radius() {
        return radius;
    }

    public String proximityUuid() {
        return proximityUuid;
    }

    public static final class LatLon {
        private final double latitude;
        private final double longitude;

        public LatLon(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double latitude() {
            return latitude;
        }

        public double longitude() {
            return longitude;
        }
    }
}
