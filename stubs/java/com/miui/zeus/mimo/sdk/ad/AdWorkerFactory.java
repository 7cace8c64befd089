/*
 * No ad is requested from any server: load only checks that the zone id is not empty and posts the
 * result, where the real Mimo SDK fetches ads over the network.
 */
package com.miui.zeus.mimo.sdk.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.xiaomi.ad.common.pojo.AdType;

/**
 * Stand-in for the Xiaomi Mimo ad SDK: the ad is a plain placeholder (a coloured view reading
 * "Ad") for any non-empty zone id; an empty zone id fails. Interstitials get a close control.
 */
public class AdWorkerFactory {

    public static IAdWorker getAdWorker(Context context, ViewGroup container, MimoAdListener listener, AdType adType) {
        return new PlaceholderAdWorker(context, container, listener, adType);
    }

    private static class PlaceholderAdWorker implements IAdWorker {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final Context context;
        private final ViewGroup container;
        private final MimoAdListener listener;
        private final AdType adType;
        private View adView;
        private boolean ready;

        PlaceholderAdWorker(Context context, ViewGroup container, MimoAdListener listener, AdType adType) {
            this.context = context;
            this.container = container;
            this.listener = listener;
            this.adType = adType;
        }

        @Override
        public void loadAndShow(String zoneId) {
            load(zoneId);
            show();
        }

        @Override
        public void load(String zoneId) {
            final boolean found = zoneId != null && !zoneId.isEmpty();
            ready = found;
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (found) {
                        listener.onAdLoaded();
                    } else {
                        listener.onAdFailed("empty zone id");
                    }
                }
            });
        }

        @Override
        public void show() {
            if (!ready) {
                return;
            }
            ready = false;
            recycle();
            FrameLayout frame = new FrameLayout(context);
            TextView ad = new TextView(context);
            ad.setText("Ad");
            ad.setTextSize(24);
            ad.setTextColor(Color.WHITE);
            ad.setBackgroundColor(Color.rgb(0x33, 0x88, 0xdd));
            ad.setGravity(Gravity.CENTER);
            ad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAdClick();
                }
            });
            frame.addView(ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (adType == AdType.AD_INTERSTITIAL) {
                TextView close = new TextView(context);
                close.setText("X");
                close.setTextSize(24);
                close.setTextColor(Color.WHITE);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        recycle();
                        listener.onAdDismissed();
                    }
                });
                frame.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            }
            adView = frame;
            container.addView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdPresent();
                }
            });
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public void recycle() {
            if (adView != null) {
                container.removeView(adView);
                adView = null;
            }
        }
    }
}
