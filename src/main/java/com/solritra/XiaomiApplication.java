/*
 * Initializes the MiCommplatform SDK in Application.onCreate with a fixed app id and key, after
 * calling super.onCreate as the platform requires.
 */
package com.solritra;

import android.app.Application;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

/**
 * 应用启动时初始化小米游戏中心 SDK
 */
public class XiaomiApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppId("YOUR_MI_APP_ID");
        appInfo.setAppKey("YOUR_MI_APP_KEY");
        MiCommplatform.Init(this, appInfo);
    }
}
