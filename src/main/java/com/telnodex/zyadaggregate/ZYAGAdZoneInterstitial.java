package com.telnodex.zyadaggregate;

public class ZYAGAdZoneInterstitial extends ZYAGAdZone {
    /**
     * Set by a showAd that found no ad ready; the next ad the current adapter receives is shown at
     * once.
     */
    private boolean _showOnReceive;

    public boolean isAdAvailable() {
        return adapter instanceof ZYAGAdPlatformInterstitialAdapter && ((ZYAGAdPlatformInterstitialAdapter) adapter).isAdAvailable();
    }

    /**
     * Shows the loaded ad; when none is ready, loads one (unless a load is under way) and shows
     * it when it arrives.
     */
    public void showAd() {
        if(isAdAvailable()) {
            _showOnReceive = false;
            ((ZYAGAdPlatformInterstitialAdapter) adapter).showAd();
            onAdDisplayed();
        } else {
            _showOnReceive = true;
            if(!loading) {
                loadAd();
            }
        }
    }

    @Override
    public void onReceiveAd(ZYAGAdPlatformAdapter platformAdapter) {
        super.onReceiveAd(platformAdapter);
        // The adapter check keeps an ad from a platform the zone has moved past from being shown.
        if(_showOnReceive && platformAdapter == adapter && isAdAvailable()) {
            showAd();
        }
    }
}
