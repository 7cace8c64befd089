package com.telnodex.zyadaggregate;

import android.graphics.Point;
import android.view.View;

public abstract class ZYAGAdPlatformBannerAdapter extends ZYAGAdPlatformAdapter {
    /**
     * ZYAGAdZoneBanner returns this to the game; it stays null until the adapter assigns it.
     */
    protected View bannerView;

    public abstract boolean autoRefreshStoppable();
    public abstract float minAutoRefreshInterval();

    /**
     * A banner size in dp asked for by the zone; no zone asks for one, so adapters use their own.
     */
    public Point getCustomBannerSize() {
        return null;
    }
}
