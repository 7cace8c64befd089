/*
 * Shows banner ads from the Mimo SDK inside a FrameLayout that the adapter creates and exposes as
 * bannerView, and reports results to the aggregation delegate. loadAd initialises the SDK and
 * checks that the config has an appId and a zoneId. It then schedules initLoadBanner, which builds
 * the view, gets an IAdWorker bound to it and calls loadAndShow with the zone id. SDK callbacks
 * become delegate calls: loaded to onReceiveAd, presented to onComplete, clicked to onClicked and
 * failed to onFailToReceiveAd. unload cancels a pending load, recycles the worker and clears
 * bannerView, so the next loadAd can start again.
 */
package com.telnodex.zyadaggregate.zyagmi;

import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.xiaomi.ad.common.pojo.AdType;
import com.telnodex.zyadaggregate.ZYAGAdPlatformBannerAdapter;
import com.telnodex.zyadaggregate.ZYAdAggregate;

import java.util.Timer;

public class ZYAGMiBannerAdapter extends ZYAGAdPlatformBannerAdapter {

    private final static String TAG = "MIBannerActivity";

    private IAdWorker mBannerAd;

    private Timer timer = null;

    private Handler loadHandler = null;

    @Override
    public boolean autoRefreshStoppable() {
        return false;
    }

    @Override
    public float minAutoRefreshInterval() {
        return 30.f;
    }

    @Override
    public void loadAd() {
        ZYAGPlatformMi.instance().initSdk(getConfig().appId);

        // bannerView is set when initLoadBanner runs and cleared by unload; while it is non-null
        // this call only initialises the SDK and does nothing else.
        if (bannerView == null) {
            // A missing config, or a null or empty appId or zoneId, fails at once with
            // AdZoneIdEmpty and schedules no load.
            if (getConfig() == null ||
                    getConfig().appId == null || getConfig().appId.isEmpty() ||
                    getConfig().zoneId == null || getConfig().zoneId.isEmpty()) {
                getDelegate().onFailToReceiveAd(this, ZYAdAggregate.ErrorType.AdZoneIdEmpty);
                return;
            }

            // Loading starts 500 ms later on the handler of the calling thread, so loadAd must be
            // called from a thread with a Looper; unload cancels a load that has not started.
            loadHandler = new Handler();
            loadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initLoadBanner();
                }
            }, 500);
        }
    }

    @Override
    public void unload() {
        if (loadHandler != null) {
            loadHandler.removeCallbacksAndMessages(null);
        }
        // Any exception from recycle is swallowed, including the one raised when no worker was
        // created yet, so bannerView is still cleared afterwards.
        try {
            mBannerAd.recycle();
        } catch (Exception e) {
        }

        bannerView = null;
    }

    private void initLoadBanner() {
        try {
            // The FrameLayout is created before the worker and passed to it as the container, so
            // the SDK draws the banner into the same view the aggregator reads from bannerView.
            bannerView = new FrameLayout(getContainerActivity());
            mBannerAd = AdWorkerFactory.getAdWorker(getContainerActivity(),(ViewGroup) bannerView, new MimoAdListener(){
                @Override
                public void onAdPresent() {
                    Log.e(TAG, "onAdPresent");
                    // For banners, presentation counts as completion; onAdDismissed reports
                    // nothing to the delegate.
                    getDelegate().onComplete(ZYAGMiBannerAdapter.this);
                }

                @Override
                public void onAdClick() {
                    Log.e(TAG, "onAdClick");
                    getDelegate().onClicked(ZYAGMiBannerAdapter.this);
                }

                @Override
                public void onAdDismissed() {

                }

                @Override
                public void onAdFailed(String errMsg) {
                    getDelegate().onFailToReceiveAd(ZYAGMiBannerAdapter.this, ZYAdAggregate.ErrorType.PlatformAdFailed,errMsg);
                }

                @Override
                public void onAdLoaded() {
                    getDelegate().onReceiveAd(ZYAGMiBannerAdapter.this);
                }

            }, AdType.AD_BANNER);

            try {
                // A throw here reports a failure; a received ad is reported by onAdLoaded.
                mBannerAd.loadAndShow(getConfig().zoneId);
            }
            catch (Exception e) {
                e.printStackTrace();
                getDelegate().onFailToReceiveAd(this, ZYAdAggregate.ErrorType.PlatformAdFailed, e.getMessage());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            getDelegate().onFailToReceiveAd(this, ZYAdAggregate.ErrorType.PlatformAdFailed, e.getMessage());
        }
    }
}
