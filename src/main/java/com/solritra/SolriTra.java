/*
 * Defines the contract each distribution channel implements: abstract members for startup,
 * payment, exit, ZY setup and key strings. It also has optional lifecycle, lost-payment and ad
 * hooks whose default bodies do nothing, so a subclass overrides only what it needs.
 */
package com.solritra;

import android.app.Activity;

public abstract class SolriTra {
    public abstract void onCreate(Activity activity);
    /**
     * productId picks the item to buy; how it maps to a price is up to each subclass.
     */
    public abstract void pay(int productId);
    public abstract void exitgame();
    public abstract String getZYKey();
    public abstract String getUmengChannel();
    public abstract String getUmengKey();
    public abstract void initZYAG();

    /**
     * 渠道可选实现的回调方法，默认为空
     */
    public void onPause() {}
    public void onResume() {}
    public void onDestroy() {}
    public void checkLostPay() {}
    public void initInterstitialAd() {}
    public void showDelayInterstitialAd() {}
    public void showInterstitialAd() {}
    public void initNativeAdData() {}
    public void initNativeAdView() {}
    public void loadNativeAd() {}
    public void showNativeAd() {}
    public void hideNativeAd() {}
    public void periodNativeAd() {}
    public void cancelTimer() {}
}
