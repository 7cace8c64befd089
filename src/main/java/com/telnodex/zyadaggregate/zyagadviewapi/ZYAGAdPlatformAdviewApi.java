/*
 * Describes the ad platform to the aggregator. A lazily created single instance supplies a fixed
 * version string, a numeric type id, analytics and enum names, and the adapter classes it offers.
 */
package com.telnodex.zyadaggregate.zyagadviewapi;

import com.telnodex.zyadaggregate.ZYAGAdPlatform;

import java.util.ArrayList;

public class ZYAGAdPlatformAdviewApi extends ZYAGAdPlatform {
    private static ZYAGAdPlatformAdviewApi _instance = null;

    public static ZYAGAdPlatformAdviewApi instance() {
        if (_instance == null) {
            _instance = new ZYAGAdPlatformAdviewApi();
        }
        return _instance;
    }

    private ZYAGAdPlatformAdviewApi() {
    }

    public String sdkVersion() {
        return "2.4.3";
    }

    public int typeId() {
        return 101;
    }

    public String analyticsName() {
        return "adview_api";
    }

    public String typeEnumName() {
        return "ZYAGAdPlatformTypeAdviewApi";
    }

    /**
     * Builds a new list on each call, holding the banner adapter and then the interstitial
     * adapter.
     */
    public ArrayList<Class> getAdapterClasses() {
        ArrayList<Class> ret = new ArrayList<Class>();
        ret.add(ZYAGAdviewApiBannerAdapter.class);
        ret.add(ZYAGAdviewApiInterstitialAdapter.class);
        return ret;
    }
}
