package com.xiaomi.ad.common.pojo;

/**
 * Stand-in for the Xiaomi Mimo ad SDK: the ad kinds the callers ask for.
 */
public enum AdType {
    AD_BANNER,
    AD_INTERSTITIAL
}
