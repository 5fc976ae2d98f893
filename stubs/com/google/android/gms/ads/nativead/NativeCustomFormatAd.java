// Stand-in for Google Mobile Ads' com.google.android.gms.ads.nativead.NativeCustomFormatAd (the
// SDK is not served here): a loaded native ad of a custom format.
package com.google.android.gms.ads.nativead;

public interface NativeCustomFormatAd {
    CharSequence getText(String assetName);

    NativeAd.Image getImage(String assetName);

    /** Releases the ad's resources once it is no longer shown. */
    void destroy();

    void performClick(String assetName);

    void recordImpression();

    DisplayOpenMeasurement getDisplayOpenMeasurement();

    /** Measures how the ad's view is seen. */
    interface DisplayOpenMeasurement {
        boolean setView(android.view.View view);

        boolean start();
    }

    interface OnCustomFormatAdLoadedListener {
        void onCustomFormatAdLoaded(NativeCustomFormatAd ad);
    }

    interface OnCustomClickListener {
        void onCustomClick(NativeCustomFormatAd ad, String assetName);
    }
}
