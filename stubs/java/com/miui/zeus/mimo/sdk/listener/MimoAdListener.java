package com.miui.zeus.mimo.sdk.listener;

/**
 * Stand-in for the Xiaomi Mimo ad SDK: ad events, called on the main looper.
 */
public interface MimoAdListener {
    void onAdPresent();
    void onAdClick();
    void onAdDismissed();
    void onAdFailed(String errMsg);
    void onAdLoaded();
}
