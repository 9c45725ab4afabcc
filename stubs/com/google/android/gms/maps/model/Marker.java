// Stand-in for Google Maps' Marker: not the real library; a marker that a GoogleMap keeps, with its
// id, title and snippet. GoogleMap.addMarker makes them; remove() and showInfoWindow() act on
// that map.
package com.google.android.gms.maps.model;

public abstract class Marker {

    private final String id;
    private final MarkerOptions options;

    protected Marker(String id, MarkerOptions options) {
        this.id = id;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    /** Takes the marker off its map. */
    public abstract void remove();

    /**
     * Shows this marker's info window in the map's View (the window the map's InfoWindowAdapter
     * gives, else the title and snippet). A click on that window goes to the map's
     * OnInfoWindowClickListener.
     */
    public abstract void showInfoWindow();
}
