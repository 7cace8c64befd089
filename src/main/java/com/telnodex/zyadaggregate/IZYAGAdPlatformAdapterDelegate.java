/*
 * Events an adapter reports to the zone that set itself as its delegate. ZYAGAdZone moves on to
 * its next platform only when the failure comes from its current adapter.
 */
package com.telnodex.zyadaggregate;

/**
 * What a platform adapter reports to its zone.
 */
public interface IZYAGAdPlatformAdapterDelegate {
    void onReceiveAd(ZYAGAdPlatformAdapter adapter);
    void onFailToReceiveAd(ZYAGAdPlatformAdapter adapter, ZYAdAggregate.ErrorType errorType);
    void onFailToReceiveAd(ZYAGAdPlatformAdapter adapter, ZYAdAggregate.ErrorType errorType, String errorMessage);
    void onComplete(ZYAGAdPlatformAdapter adapter);
    void onClicked(ZYAGAdPlatformAdapter adapter);
}
