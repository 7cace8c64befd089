/*
 * A singleton that describes the Mimo platform to the aggregation layer: its type id, its
 * analytics and enum names, and the banner, interstitial and splash adapter classes. Both adapters
 * call its initSdk at the start of every loadAd. initSdk initialises the SDK only once, using the
 * activity held by ZYParamOnline.
 */
package com.telnodex.zyadaggregate.zyagmi;

import com.miui.zeus.mimo.sdk.MimoSdk;
import com.telnodex.zyadaggregate.ZYAGAdPlatform;
import com.telnodex.zylib.ZYParamOnline;

import java.util.ArrayList;

/**
 * 虚拟平台类，提供平台广告类型和广告适配器等信息给ZYAdAggregate。
 */
public class ZYAGPlatformMi extends ZYAGAdPlatform {
    private static ZYAGPlatformMi _instance;
    private static final String APP_KEY = "fake_app_key";
    private static final String APP_TOKEN = "fake_app_token";

    /**
     * Created on the first call and returned on every later call.
     */
    public static ZYAGPlatformMi instance() {
        if (_instance == null) {
            _instance = new ZYAGPlatformMi();
        }
        return _instance;
    }

    private ZYAGPlatformMi() {
    }

    @Override
    public String sdkVersion() {
        return null;
    }

    @Override
    public int typeId() {
        return 202;
    }

    @Override
    public String analyticsName() {
        return "mi";
    }

    @Override
    public String typeEnumName() {
        return "ZYAGAdPlatformTypeMi";
    }

    @Override
    public ArrayList<Class> getAdapterClasses() {
        ArrayList<Class> classes = new ArrayList<Class>();
        classes.add(ZYAGMiBannerAdapter.class);
        classes.add(ZYAGMiInterstitialAdapter.class);
        classes.add(ZYAGMiSplashAdapter.class);
        return classes;
    }

    /**
     * This static flag is shared by every caller. Once it is set, later calls ignore their appId,
     * so the first appId passed to initSdk is the one the SDK is initialised with.
     */
    public static boolean isInitSdk = false;

    public void initSdk(String appId) {
        if (!isInitSdk) {
            MimoSdk.init(ZYParamOnline.getInstance().getActivity(), appId, APP_KEY, APP_TOKEN);
            isInitSdk = true;
        }
    }

}
