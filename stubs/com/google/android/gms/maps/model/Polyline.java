// Stand-in for the Google map renderer, which this host lacks: see README.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private boolean geodesic;
    private List<LatLng> points = new ArrayList<>();

    public Polyline(PolylineOptions options) {
        // Width, color and joint type are dropped here; Google Maps draws with them.
        geodesic = options.geodesic;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public void setGeodesic(boolean geodesic) {
        this.geodesic = geodesic;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }
}
