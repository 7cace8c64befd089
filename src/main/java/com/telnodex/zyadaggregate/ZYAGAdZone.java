/*
 * Runs one zone's load as a chain. loadAd resets the state and queues the enabled platform entries
 * in priority order. loadNextPlatform then takes entries off the queue until one yields an
 * adapter, and starts that adapter. The adapter's callbacks either end the chain (onReceiveAd) or
 * move it on (onFailToReceiveAd). The adapter field names the one adapter that is loading or
 * loaded, so callbacks from a replaced adapter are still reported but change no state. Subclasses
 * read adapter and loading to decide how to show ads.
 */
package com.telnodex.zyadaggregate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A named ad zone. It loads through the enabled platforms of its zoneConfig, lowest priority
 * value first, moving to the next platform when one fails, and reports to the aggregator's
 * delegate and analytics. It is the delegate of its platform adapters.
 */
public class ZYAGAdZone implements IZYAGAdPlatformAdapterDelegate {
    /**
     * Must be set before loadAd. When it is null or has no entries, the queue is empty and loading
     * ends as false at once.
     */
    public ZYAGAdZoneConfig zoneConfig;
    protected ZYAGAdPlatformAdapter adapter;
    /**
     * True from loadAd until the current adapter receives an ad or the queue runs out.
     * ZYAGAdZoneInterstitial checks it so it does not start a second chain.
     */
    protected boolean loading;
    private boolean _loaded;
    private ArrayList<ZYAGAdPlatformConfig> _pendingConfigs;

    public void loadAd() {
        // Only an adapter that got an ad has something to unload; one that failed may hold nothing.
        if(adapter != null && _loaded) {
            adapter.unload();
        }
        adapter = null;
        _loaded = false;
        loading = true;

        // Built anew on each call, so entries left over from an earlier chain are dropped.
        _pendingConfigs = new ArrayList<ZYAGAdPlatformConfig>();
        if(zoneConfig != null && zoneConfig.platformConfigs != null) {
            for(ZYAGAdPlatformConfig platformConfig : zoneConfig.platformConfigs) {
                if(platformConfig.enable) {
                    _pendingConfigs.add(platformConfig);
                }
            }
        }
        // Example: priorities 3, 1, 2 are tried as 1, 2, 3. Collections.sort is stable, so entries
        // with equal priority keep their config order.
        Collections.sort(_pendingConfigs, new Comparator<ZYAGAdPlatformConfig>() {
            @Override
            public int compare(ZYAGAdPlatformConfig a, ZYAGAdPlatformConfig b) {
                return Integer.compare(a.priority, b.priority);
            }
        });

        loadNextPlatform();
    }

    private void loadNextPlatform() {
        adapter = null;
        // Each pass removes the head, so every entry is tried at most once per loadAd.
        while(!_pendingConfigs.isEmpty()) {
            ZYAGAdPlatformConfig platformConfig = _pendingConfigs.remove(0);
            IZYAdAggregateDelegate delegate = ZYAdAggregate.instance().delegate;
            if(delegate != null) {
                // Sent for every attempt, including entries for which no adapter can be created.
                delegate.onAdRequest(platformConfig);
            }

            ZYAGAdPlatformAdapter platformAdapter = ZYAdAggregate.instance().createPlatformAdapter(platformConfig);
            if(platformAdapter == null) {
                ZYAGLogger.LogError("没有该平台的适配器：" + platformConfig);
                reportFailure(platformConfig, ZYAdAggregate.ErrorType.UnrecognizedPlatform);
                // Moves straight to the next entry without waiting for any callback.
                continue;
            }

            adapter = platformAdapter;
            // The delegate is set before loadAd, so an adapter that reports during loadAd itself
            // still reaches this zone.
            adapter.setDelegate(this);
            adapter.loadAd();
            return;
        }
        // Reached when every entry failed or none was enabled. adapter stays null and _loaded
        // stays false.
        loading = false;
    }

    private void reportFailure(ZYAGAdPlatformConfig platformConfig, ZYAdAggregate.ErrorType errorType) {
        IZYAdAggregateDelegate delegate = ZYAdAggregate.instance().delegate;
        if(delegate != null) {
            delegate.onFailToReceiveAd(platformConfig, errorType);
        }
        ZYAdAggregate.instance().sendAnalyticsEvent(platformConfig, ZYAdAggregate.AnalyticsEventType.LoadAdFailed);
    }

    protected void onAdDisplayed() {
        IZYAdAggregateDelegate delegate = ZYAdAggregate.instance().delegate;
        if(delegate != null) {
            // Reads the current adapter, so it may only be called while one exists. The
            // interstitial zone calls it only after isAdAvailable.
            delegate.onAdDisplay(adapter.getConfig());
        }
        ZYAdAggregate.instance().sendAnalyticsEvent(adapter.getConfig(), ZYAdAggregate.AnalyticsEventType.AdDisplayed);
    }

    @Override
    public void onReceiveAd(ZYAGAdPlatformAdapter platformAdapter) {
        // A callback from an adapter this zone has already replaced is reported below but leaves
        // loading and _loaded as they are.
        if(platformAdapter == adapter) {
            loading = false;
            _loaded = true;
        }
        IZYAdAggregateDelegate delegate = ZYAdAggregate.instance().delegate;
        if(delegate != null) {
            delegate.onAdReceived(platformAdapter.getConfig());
        }
        ZYAdAggregate.instance().sendAnalyticsEvent(platformAdapter.getConfig(), ZYAdAggregate.AnalyticsEventType.LoadAdSuccess);
    }

    @Override
    public void onFailToReceiveAd(ZYAGAdPlatformAdapter platformAdapter, ZYAdAggregate.ErrorType errorType) {
        // Without a message, the error type's name stands in as the message text.
        onFailToReceiveAd(platformAdapter, errorType, errorType.toString());
    }

    @Override
    public void onFailToReceiveAd(ZYAGAdPlatformAdapter platformAdapter, ZYAdAggregate.ErrorType errorType, String errorMessage) {
        ZYAGLogger.LogError("广告获取失败：" + platformAdapter.getConfig() + " " + errorMessage);
        reportFailure(platformAdapter.getConfig(), errorType);
        // Only the current adapter's failure advances the chain. If each next adapter fails during
        // its own loadAd, the calls recurse at most once per queued entry.
        if(platformAdapter == adapter) {
            loadNextPlatform();
        }
    }

    @Override
    public void onComplete(ZYAGAdPlatformAdapter platformAdapter) {
        // Completion goes to the delegate only. Unlike receive and click, it sends no analytics
        // event.
        IZYAdAggregateDelegate delegate = ZYAdAggregate.instance().delegate;
        if(delegate != null) {
            delegate.onAdComplete(platformAdapter.getConfig());
        }
    }

    @Override
    public void onClicked(ZYAGAdPlatformAdapter platformAdapter) {
        IZYAdAggregateDelegate delegate = ZYAdAggregate.instance().delegate;
        if(delegate != null) {
            delegate.onAdClick(platformAdapter.getConfig());
        }
        ZYAdAggregate.instance().sendAnalyticsEvent(platformAdapter.getConfig(), ZYAdAggregate.AnalyticsEventType.AdClicked);
    }
}
