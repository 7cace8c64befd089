/*
 * Interstitial adapter that loads an ad view through a view loader sized to the screen
 * orientation. It then shows the view centered in a dimmed full-screen overlay that swallows
 * touches. _isReady follows the loader callbacks, is cleared on close and unload, and is what
 * isAdAvailable reports. loadAd must come before showAd, since showAd does nothing without a
 * loaded view. The close button listener removes the overlay and tells the delegate the ad is
 * complete.
 */
package com.telnodex.zyadaggregate.zyagadviewapi;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telnodex.zyadaggregate.ZYAGAdPlatformInterstitialAdapter;
import com.telnodex.zyadaggregate.ZYAdAggregate;

public class ZYAGAdviewApiInterstitialAdapter extends ZYAGAdPlatformInterstitialAdapter implements IZYAGAdviewApiViewLoaderCallback {
    private ZYAGAdviewApiViewLoader _loader;
    private View _interstitial;
    private FrameLayout _instlParent;
    private boolean _isReady = false;

    @Override
    public void loadAd() {
        // Skips loading while a view from an earlier load is kept; unload clears it so a new load
        // can start.
        if (_interstitial == null) {
            if (null == getConfig() || null == getConfig().appId || getConfig().appId.isEmpty()) {
                getDelegate().onFailToReceiveAd(this, ZYAdAggregate.ErrorType.AdZoneIdEmpty);
                return;
            }
            final String appid = getConfig().appId;

            _loader = new ZYAGAdviewApiViewLoader(getContainerActivity());
            _loader.setCallback(this);

            // Captured so the listener below can pass the adapter itself to onComplete, where this
            // would mean the listener.
            ZYAGAdviewApiInterstitialAdapter adapter = this;
            _loader.setCloseButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing removes the whole dimmed overlay, not just the ad view, then reports
                    // completion; a closed ad is no longer available.
                    _isReady = false;
                    if (null != _instlParent && null != _instlParent.getParent()) {
                        if (_instlParent.getParent() instanceof ViewGroup) {
                            ((ViewGroup) _instlParent.getParent()).removeView(_instlParent);
                        }
                    }
                    getDelegate().onComplete(adapter);
                }
            });

            // Portrait asks for 320 by 480; any other orientation value gets 480 by 320.
            if (getContainerActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                _interstitial = _loader.loadView(320, 480, appid, ZYAGAdviewApiViewLoader.AD_TYPE_INTERSTITIAL);
            else
                _interstitial = _loader.loadView(480, 320, appid, ZYAGAdviewApiViewLoader.AD_TYPE_INTERSTITIAL);
        }
    }

    @Override
    public void showAd() {
        Activity act = getContainerActivity();

        // Each showAd builds a new full-screen overlay; an ad view that is already in one is not
        // shown again.
        if (null == _interstitial || null != _interstitial.getParent()) {
            return;
        }
        _instlParent = new FrameLayout(act);
        // ARGB color: partly transparent black, dimming the activity content behind the ad.
        _instlParent.setBackgroundColor(0x88000000);
        FrameLayout.LayoutParams instlParentParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        // Added on top of the activity's existing content and stretched to fill it.
        act.addContentView(_instlParent, instlParentParams);

        FrameLayout.LayoutParams instlParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // The ad view keeps its own size and sits in the middle of the overlay.
        instlParam.gravity = Gravity.CENTER;
        _instlParent.addView(_interstitial, instlParam);

        // Swallow touches so the content beneath the overlay is not reachable
        _instlParent.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public boolean isAdAvailable() {
        // Set by the loader callbacks, and cleared by unload and by closing the ad.
        return _isReady;
    }

    @Override
    public void unload() {
        // A load that failed early created no loader.
        if (null != _loader) {
            _loader.clean();
            _loader = null;
        }
        _isReady = false;

        if (null != _instlParent && null != _instlParent.getParent()) {
            if (_instlParent.getParent() instanceof ViewGroup) {
                ((ViewGroup) _instlParent.getParent()).removeView(_instlParent);
            }
        }

        // Dropping both references lets the next loadAd build a fresh view and showAd a fresh
        // overlay.
        _instlParent = null;
        _interstitial = null;
    }

    /**
     * IZYAGAdviewApiViewLoaderCallback functions
     */
    public void onLoadSuccess() {
        // Set before notifying, so a delegate that checks isAdAvailable right away sees true.
        _isReady = true;
        getDelegate().onReceiveAd(this);
    }

    public void onLoadFailure(String errorMsg) {
        // Load errors are reported as PlatformAdFailed together with the loader's message.
        _isReady = false;
        getDelegate().onFailToReceiveAd(this, ZYAdAggregate.ErrorType.PlatformAdFailed, errorMsg);
    }
}
