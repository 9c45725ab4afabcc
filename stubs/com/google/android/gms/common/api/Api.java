// Stand-in for Google Play services' Api: not the real library; names a service a GoogleApiClient
// connects to (e.g. LocationServices.API).
package com.google.android.gms.common.api;

public final class Api {
}
