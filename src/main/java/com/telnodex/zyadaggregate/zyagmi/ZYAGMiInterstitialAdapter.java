/*
 * Loads an interstitial from the Mimo SDK into the activity window's decor view, shows it on
 * request and reports events to the aggregation delegate. loadAd initialises the SDK, clears
 * _ready and checks appId and zoneId. It then schedules initLoadInterstitial, which creates the
 * IAdWorker and calls load with the zone id. _ready becomes true only when onAdLoaded finds the
 * worker ready, and isAdAvailable returns it; showAd then displays the ad. Dismissal reports
 * onComplete, a click reports onClicked and a failure reports onFailToReceiveAd. unload cancels a
 * pending load and recycles the worker.
 */
package com.telnodex.zyadaggregate.zyagmi;

import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.xiaomi.ad.common.pojo.AdType;
import com.telnodex.zyadaggregate.ZYAGAdPlatformInterstitialAdapter;
import com.telnodex.zyadaggregate.ZYAdAggregate;

public class ZYAGMiInterstitialAdapter extends ZYAGAdPlatformInterstitialAdapter {

    private IAdWorker mAdWorker;
    /**
     * Backs isAdAvailable; loadAd and onAdFailed reset it to false, and onAdLoaded sets it from
     * mAdWorker.isReady().
     */
    private boolean _ready;
    private Handler loadHandler = null;
    private final static String TAG = "VerticalInterstitial";

    @Override
    public void loadAd() {
        ZYAGPlatformMi.instance().initSdk(getConfig().appId);
        // This is cleared before the config check, so isAdAvailable answers false both after a
        // config failure and while the new load is pending.
        _ready = false;

        if (getConfig() == null ||
                getConfig().appId == null || getConfig().appId.isEmpty() ||
                getConfig().zoneId == null || getConfig().zoneId.isEmpty()) {
            getDelegate().onFailToReceiveAd(this, ZYAdAggregate.ErrorType.AdZoneIdEmpty);
            return;
        }

        // Loading starts 500 ms later on the calling thread's Looper; unload cancels a load that
        // has not started.
        loadHandler = new Handler();
        loadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initLoadInterstitial();
            }
        }, 500);
    }

    @Override
    public void showAd() {
        // Any exception from show, including a null worker when no load has run, is swallowed, and
        // nothing is reported to the delegate.
        try {
            mAdWorker.show();
        }
        catch (Exception e) {

        }
    }

    @Override
    public boolean isAdAvailable() {
        return _ready;
    }

    @Override
    public void unload() {
        if (loadHandler != null) {
            loadHandler.removeCallbacksAndMessages(null);
        }
        try {
            mAdWorker.recycle();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void initLoadInterstitial() {
        try {
            // The worker gets the decor view of the container activity's window as its container,
            // not a view owned by this adapter.
            mAdWorker = AdWorkerFactory.getAdWorker(getContainerActivity(), (ViewGroup) getContainerActivity().getWindow().getDecorView(), new MimoAdListener() {
                @Override
                public void onAdPresent() {
                    Log.e(TAG, "onAdPresent");
                }

                @Override
                public void onAdClick() {
                    Log.e(TAG, "onAdClick");
                    getDelegate().onClicked(ZYAGMiInterstitialAdapter.this);
                }

                @Override
                public void onAdDismissed() {
                    Log.e(TAG, "onAdDismissed");
                    // Completion is reported when the ad is dismissed, not when it appears;
                    // onAdPresent only logs.
                    getDelegate().onComplete(ZYAGMiInterstitialAdapter.this);
                }

                @Override
                public void onAdFailed(String reason) {
                    Log.e(TAG, "onAdFailed");
                    _ready = false;
                    getDelegate().onFailToReceiveAd(ZYAGMiInterstitialAdapter.this, ZYAdAggregate.ErrorType.PlatformAdFailed, reason);
                }

                @Override
                public void onAdLoaded() {
                    Log.e(TAG, "ad loaded");
                    try {
                        // If isReady throws, _ready keeps the false set by loadAd, but the
                        // delegate is still told the ad was received.
                        if(!mAdWorker.isReady()){
                           _ready = false;
                        }else {
                            _ready = true;
                        }

                    } catch (Exception e) {

                    }
                    // The delegate hears of the load after _ready is set, so a zone that shows on
                    // arrival finds the ad available.
                    getDelegate().onReceiveAd(ZYAGMiInterstitialAdapter.this);
                }
            }, AdType.AD_INTERSTITIAL);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // If worker creation failed above, mAdWorker can be null here; the exception is caught
            // and the delegate is told of the failure.
            mAdWorker.load(getConfig().zoneId);
        }
        catch (Exception e) {
            e.printStackTrace();
            getDelegate().onFailToReceiveAd(this, ZYAdAggregate.ErrorType.PlatformAdFailed, e.getMessage());
        }
    }
}
