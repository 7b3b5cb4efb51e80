/*
 * Stand-in for the Appodeal ad SDK's native ad callbacks, with the four methods the popups
 * implement.
 */
package com.appodeal.ads;

import java.util.List;

public interface NativeCallbacks {

    void onNativeLoaded(List<NativeAd> nativeAds);

    void onNativeFailedToLoad();

    void onNativeShown(NativeAd nativeAd);

    void onNativeClicked(NativeAd nativeAd);
}
