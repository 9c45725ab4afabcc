// Stand-in for Google Play services' GooglePlayServicesUtil: not the real library; answers that
// Play services are present on the phone.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
