package com.telnodex.zyadaggregate;

import android.app.Activity;

import com.telnodex.zylib.ZYParamOnline;

/**
 * One platform's ad for one zone. The zone creates it through ZYAdAggregate.createPlatformAdapter,
 * sets itself as delegate and calls loadAd.
 */
public abstract class ZYAGAdPlatformAdapter {
    private ZYAGAdPlatformConfig _config;
    /**
     * Set by the zone before loadAd; the adapter reports its result through it.
     */
    private IZYAGAdPlatformAdapterDelegate _delegate;

    public abstract void loadAd();
    public abstract void unload();

    public void setConfig(ZYAGAdPlatformConfig config) {
        _config = config;
    }

    public ZYAGAdPlatformConfig getConfig() {
        return _config;
    }

    public void setDelegate(IZYAGAdPlatformAdapterDelegate delegate) {
        _delegate = delegate;
    }

    public IZYAGAdPlatformAdapterDelegate getDelegate() {
        return _delegate;
    }

    public Activity getContainerActivity() {
        // The activity is read from ZYParamOnline on each call, so adapters get whatever it holds
        // at that moment.
        return ZYParamOnline.getInstance().getActivity();
    }

    /**
     * Hooks for adapters that time their ad's display; the base adapter keeps no timer.
     */
    public void pauseCompleteTimer() {
    }

    public void resumeCompleteTimer() {
    }
}
