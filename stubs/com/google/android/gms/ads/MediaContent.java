// Stand-in for Google Mobile Ads' com.google.android.gms.ads.MediaContent (the SDK is not served
// here): the media (image or video) of a native ad.
package com.google.android.gms.ads;

public interface MediaContent {
    boolean hasVideoContent();

    float getAspectRatio();

    VideoController getVideoController();
}
