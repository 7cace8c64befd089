package com.miui.zeus.mimo.sdk;

import android.content.Context;

/**
 * Stand-in for the Xiaomi Mimo ad SDK: keeps the app id; its ads are local placeholders.
 */
public class MimoSdk {
    static String appId;

    public static void init(Context context, String appId, String appKey, String appToken) {
        MimoSdk.appId = appId;
    }
}
