// Stand-in for Google Maps' BitmapDescriptor: not the real library; a marker icon, here only the
// hue of the default marker (nothing is drawn).
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
