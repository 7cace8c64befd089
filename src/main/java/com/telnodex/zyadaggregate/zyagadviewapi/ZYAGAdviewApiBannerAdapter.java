/*
 * Banner adapter that creates a view loader and asks it for a banner view sized from the custom
 * banner size. It forwards the loader's success or failure callbacks to the aggregator delegate.
 * unload cleans the loader and detaches the view, so the next loadAd starts over. Pausing and
 * resuming the complete timer is passed on to the loader.
 */
package com.telnodex.zyadaggregate.zyagadviewapi;

import android.graphics.Point;
import android.view.ViewGroup;

import com.telnodex.zyadaggregate.ZYAGAdPlatformBannerAdapter;
import com.telnodex.zyadaggregate.ZYAdAggregate;

public class ZYAGAdviewApiBannerAdapter extends ZYAGAdPlatformBannerAdapter implements IZYAGAdviewApiViewLoaderCallback {
    private ZYAGAdviewApiViewLoader _loader;

    @Override
    public void loadAd() {
        // Builds only when no banner exists yet, so repeated loadAd calls before unload do
        // nothing.
        if (bannerView == null) {
            if (null == getConfig() || null == getConfig().appId || getConfig().appId.isEmpty()) {
                getDelegate().onFailToReceiveAd(this, ZYAdAggregate.ErrorType.AdZoneIdEmpty);
                return;
            }
            String appid = getConfig().appId;

            Point size = getCustomBannerSize();
            if (null == size) {
                // Falls back to 320 by 50 when no custom banner size is set.
                size = new Point(320, 50);
            }

            int width = size.x;
            int height = size.y;

            _loader = new ZYAGAdviewApiViewLoader(getContainerActivity());
            _loader.setCallback(this);
            // The returned view is kept as bannerView at once, while the outcome is reported
            // through the callback set above.
            bannerView = _loader.loadView(width, height, appid, ZYAGAdviewApiViewLoader.AD_TYPE_BANNER);
        }
    }

    @Override
    public void unload() {
        // A load that failed early created no loader and no banner view.
        if (null != _loader) {
            _loader.clean();
            _loader = null;
        }

        if (null != bannerView && null != bannerView.getParent()) {
            if (bannerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) bannerView.getParent()).removeView(bannerView);
            }
        }
        bannerView = null;
    }

    public boolean autoRefreshStoppable() {
        return true;
    }

    public float minAutoRefreshInterval() {
        return 15f;
    }

    /**
     * IZYAGAdviewApiViewLoaderCallback functions
     */
    public void onLoadSuccess() {
        getDelegate().onReceiveAd(this);
    }

    public void onLoadFailure(String errorMsg) {
        getDelegate().onFailToReceiveAd(this, ZYAdAggregate.ErrorType.PlatformAdFailed, errorMsg);
    }

    @Override
    public void pauseCompleteTimer() {
        super.pauseCompleteTimer();
        _loader.pause();
    }

    @Override
    public void resumeCompleteTimer() {
        super.resumeCompleteTimer();
        _loader.resume();
    }
}
