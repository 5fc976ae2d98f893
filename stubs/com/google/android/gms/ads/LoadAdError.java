// Stand-in for Google Mobile Ads' com.google.android.gms.ads.LoadAdError (the SDK is not served
// here): why an ad request came back without an ad.
package com.google.android.gms.ads;

public final class LoadAdError {
    private final int code;

    public LoadAdError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
