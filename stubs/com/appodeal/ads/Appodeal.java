/*
 * Stand-in for the Appodeal ad SDK, which no registry here serves: only the static calls that the
 * popups make. It shows no ad and never loads one, so no NativeCallbacks method is ever called.
 */
package com.appodeal.ads;

import android.app.Activity;

public final class Appodeal {

    private Appodeal() {
    }

    public static void getUserSettings(Activity activity) {
    }

    public static void setAutoCacheNativeIcons(boolean autoCache) {
    }

    public static void setAutoCacheNativeImages(boolean autoCache) {
    }

    public static void setLogging(boolean logging) {
    }

    public static void setBannerViewId(int viewId) {
    }

    public static void setMrecViewId(int viewId) {
    }

    public static void initialize(Activity activity, String appKey, int adTypes) {
    }

    public static void cache(Activity activity, int adTypes, int count) {
    }

    /**
     * Shows nothing, unlike the Appodeal SDK, which displays a loaded ad.
     */
    public static void show(Activity activity, int adTypes) {
    }

    public static void setNativeCallbacks(NativeCallbacks callbacks) {
    }
}
