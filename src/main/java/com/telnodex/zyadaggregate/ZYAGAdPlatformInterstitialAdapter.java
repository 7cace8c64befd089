/*
 * Adds what an interstitial zone needs from an adapter: checking for a ready ad and showing it.
 */
package com.telnodex.zyadaggregate;

public abstract class ZYAGAdPlatformInterstitialAdapter extends ZYAGAdPlatformAdapter {
    public abstract void showAd();
    public abstract boolean isAdAvailable();
}
