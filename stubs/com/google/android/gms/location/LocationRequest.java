// Stand-in for Google Play services' LocationRequest: not the real library; holds the interval,
// smallest displacement and priority that FusedLocationProviderApi passes to Android's
// LocationManager.
package com.google.android.gms.location;

public class LocationRequest {

    /** Only fixes that other apps ask for: Android's passive provider. */
    public static final int PRIORITY_NO_POWER = 105;

    long interval;
    long fastestInterval;
    float smallestDisplacement;
    int priority;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public void setInterval(long millis) {
        this.interval = millis;
    }

    /** Kept, but Android's LocationManager has no such setting. */
    public void setFastestInterval(long millis) {
        this.fastestInterval = millis;
    }

    public void setSmallestDisplacement(float meters) {
        this.smallestDisplacement = meters;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
