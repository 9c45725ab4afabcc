// Stand-in for Google Mobile Ads' AdListener: not the real library; told how an AdView's load went.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
