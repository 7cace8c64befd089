package com.telnodex.zyadaggregate;

import java.util.ArrayList;

/**
 * A platform gives the aggregator its ids and the adapter classes it has for each zone type.
 */
public abstract class ZYAGAdPlatform {
    public abstract String sdkVersion();
    public abstract int typeId();
    public abstract String analyticsName();
    public abstract String typeEnumName();
    public abstract ArrayList<Class> getAdapterClasses();

    /**
     * The platform's adapter class for the zone type, or null when it has none. Only banner and
     * interstitial zones have adapter types.
     */
    public Class getAdapterClass(ZYAdAggregate.ZoneType zoneType) {
        Class adapterType = null;
        if(zoneType == ZYAdAggregate.ZoneType.Banner) {
            adapterType = ZYAGAdPlatformBannerAdapter.class;
        } else if(zoneType == ZYAdAggregate.ZoneType.Interstitial) {
            adapterType = ZYAGAdPlatformInterstitialAdapter.class;
        }

        if(adapterType != null) {
            // Returns the first class, in getAdapterClasses order, that is or extends the zone's
            // adapter type; a later class of the same type is never returned.
            for(Class classObj : getAdapterClasses()) {
                if(adapterType.isAssignableFrom(classObj)) {
                    return classObj;
                }
            }
        }

        return null;
    }
}
