package com.telnodex.zyadaggregate;

import android.view.View;

public class ZYAGAdZoneBanner extends ZYAGAdZone {
    /**
     * The banner view of the platform that is loading or has loaded, for the game to place; null
     * before loadAd.
     */
    public View getBannerView() {
        if(adapter instanceof ZYAGAdPlatformBannerAdapter) {
            // After every platform has failed, adapter is null, so this returns null.
            return ((ZYAGAdPlatformBannerAdapter) adapter).bannerView;
        }
        return null;
    }
}
