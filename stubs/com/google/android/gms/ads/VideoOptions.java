// Stand-in for Google Mobile Ads' com.google.android.gms.ads.VideoOptions (the SDK is not served
// here): how video in an ad starts; no ad is served here, so the options are not kept.
package com.google.android.gms.ads;

public final class VideoOptions {
    private VideoOptions() {
    }

    public static final class Builder {
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
