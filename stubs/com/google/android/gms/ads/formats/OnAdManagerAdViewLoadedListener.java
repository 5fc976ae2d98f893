// Stand-in for Google Mobile Ads' com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener
// (the SDK is not served here): told when an AdLoader has loaded a banner.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.admanager.AdManagerAdView;

public interface OnAdManagerAdViewLoadedListener {
    void onAdManagerAdViewLoaded(AdManagerAdView adView);
}
