package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

/**
 * Stand-in for the Xiaomi game-center SDK (sign-in and billing); it talks to no store.
 * Sign-in always succeeds. Billing answers unpaid unless a test has called payNextOrder().
 */
public class MiCommplatform {
    /** Not paid (any code but 0 means the order was not paid). */
    public static final int PAY_FAILURE = -18003;

    private static final MiCommplatform instance = new MiCommplatform();
    private static boolean payNext;
    private MiAppInfo appInfo;

    public static void Init(Context context, MiAppInfo appInfo) {
        instance.appInfo = appInfo;
    }

    public static MiCommplatform getInstance() {
        return instance;
    }

    /** For tests: the next miUniPay answers paid. */
    public static void payNextOrder() {
        payNext = true;
    }

    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.finishLoginProcess(0, new MiAccountInfo());
            }
        });
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, final OnPayProcessListener listener) throws RemoteException {
        final int code = payNext ? 0 : PAY_FAILURE;
        payNext = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.finishPayProcess(code);
            }
        });
    }
}
