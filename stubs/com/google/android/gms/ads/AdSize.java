// Stand-in for Google Mobile Ads' AdSize: not the real library; the size of a banner.
package com.google.android.gms.ads;

public class AdSize {

    /** As wide as the screen, height chosen by the screen. */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
