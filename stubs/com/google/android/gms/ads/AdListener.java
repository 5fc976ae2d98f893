// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener (the SDK is not served
// here): the events of one ad request, each doing nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }
}
