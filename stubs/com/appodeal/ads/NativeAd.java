/*
 * Stand-in for the Appodeal ad SDK's native ad: the stand-in never loads one.
 */
package com.appodeal.ads;

public interface NativeAd {
}
