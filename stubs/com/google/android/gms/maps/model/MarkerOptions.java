// Stand-in for Google Maps' MarkerOptions: not the real library; what GoogleMap.addMarker makes a
// marker from.
package com.google.android.gms.maps.model;

/**
 * Chainable setters that store each value; a null position is kept here, unlike Google Maps, which
 * rejects it.
 */
public class MarkerOptions {

    LatLng position;
    String title;
    String snippet;
    boolean draggable;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
