package com.telnodex.zyadaggregate;

/**
 * Callbacks of the aggregator to the game: remote config refresh and the ad zones' events.
 */
public interface IZYAdAggregateDelegate {
    void onRefreshRemoteConfigSuccess();
    void onRefreshRemoteConfigFailed(String errorMessage);
    void onAdDisplay(ZYAGAdPlatformConfig zyagAdPlatformConfig);
    /**
     * ZYAGAdZone calls this once for each platform it tries, before creating its adapter, so a
     * platform with no adapter still gets one.
     */
    void onAdRequest(ZYAGAdPlatformConfig zyagAdPlatformConfig);
    void onAdComplete(ZYAGAdPlatformConfig zyagAdPlatformConfig);
    void onAdSkipped(ZYAGAdPlatformConfig zyagAdPlatformConfig);
    void onAdReceived(ZYAGAdPlatformConfig zyagAdPlatformConfig);
    void onAdClick(ZYAGAdPlatformConfig zyagAdPlatformConfig);
    void onFailToReceiveAd(ZYAGAdPlatformConfig zyagAdPlatformConfig, ZYAdAggregate.ErrorType errorType);
}
