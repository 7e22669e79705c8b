// Stand-in for the Google map renderer, which this host lacks: see README.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final BitmapDescriptor icon;
    private boolean visible;

    public Marker(MarkerOptions options) {
        // The options' anchor is dropped here, while Google Maps places the marker by it.
        position = options.position;
        icon = options.icon;
        visible = options.visible;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
