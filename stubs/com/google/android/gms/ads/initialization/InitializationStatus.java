// Stand-in for Google Mobile Ads' InitializationStatus: not the real library; what an
// initialization ended with (the app reads nothing from it).
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
