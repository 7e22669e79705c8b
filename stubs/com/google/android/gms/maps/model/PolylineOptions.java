// Stand-in for the Google map renderer, which this host lacks: see README.
package com.google.android.gms.maps.model;

public final class PolylineOptions {
    /**
     * Width and color start at 0 here, not at Google Maps' 10 and black.
     */
    float width;
    int color;
    int jointType;
    boolean geodesic;

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions jointType(int jointType) {
        this.jointType = jointType;
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        this.geodesic = geodesic;
        return this;
    }
}
