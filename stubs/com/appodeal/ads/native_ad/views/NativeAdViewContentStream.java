/*
 * Stand-in for the Appodeal ad SDK's native ad view that the popup layouts hold: an empty view
 * that shows no ad.
 */
package com.appodeal.ads.native_ad.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.appodeal.ads.NativeAd;

public class NativeAdViewContentStream extends View {

    public NativeAdViewContentStream(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignores the ad, unlike the SDK view, which displays it.
     */
    public void setNativeAd(NativeAd nativeAd) {
    }
}
