/*
 * Channel implementation built on the MiCommplatform SDK. onCreate must run first: it keeps the
 * activity and creates the shared IAPHandler that pay and exitgame use, then starts a login. pay
 * sends an order with a random id and, on result code 0, grants gold through
 * paopaolong.getBillingGold. initZYAG registers ZYAGPlatformMi with ZYAdAggregate.
 */
package com.solritra;

import android.app.Activity;
import android.os.RemoteException;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.telnodex.paopaolong170801.IAPHandler;
import com.telnodex.paopaolong170801.paopaolong;
import com.telnodex.zyadaggregate.ZYAdAggregate;
import com.telnodex.zyadaggregate.zyagmi.ZYAGPlatformMi;

import java.util.UUID;

public class SolriTraXiaoMi extends SolriTra {
    /**
     * Static, so all instances share the handler made by the latest onCreate call.
     */
    private static IAPHandler iapHandler;
    private Activity activity;
    /**
     * The payment callback reads this field, not a captured argument, so it grants the product of
     * the most recent pay call.
     */
    private int buyId;

    @Override
    public void onCreate(Activity _activity) {
        this.activity = _activity;
        iapHandler = new IAPHandler(activity);

        MiCommplatform.getInstance().miLogin(activity, new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int code, MiAccountInfo miAccountInfo) {
                // Every result code falls to default, so the login outcome is not acted on here.
                switch (code) {
                default:
                    break;
                }
            }
        });
    }

    @Override
    public void pay(int productId) {
        this.buyId = productId;
        // The product id also serves as the amount, so productId 3 gives code ZYPPL3 and amount 3.
        int amount = productId;
        MiBuyInfo miBuyInfo = new MiBuyInfo();
        miBuyInfo.setCpOrderId(UUID.randomUUID().toString());
        if (amount == 1) {
            miBuyInfo.setProductCode("ZYPPL1");//计费点代码
        } else if (amount == 2) {
            miBuyInfo.setProductCode("ZYPPL2");//计费点代码
        } else if (amount == 3) {
            miBuyInfo.setProductCode("ZYPPL3");//计费点代码
        } else if (amount == 4) {
            miBuyInfo.setProductCode("ZYPPL4");//计费点代码
        }
        // Ids outside 1 to 4 set no product code, but the amount and count are still set.
        miBuyInfo.setAmount(amount);
        miBuyInfo.setCount(1);
        try {
            MiCommplatform.getInstance().miUniPay(activity, miBuyInfo, new OnPayProcessListener() {
                @Override
                public void finishPayProcess(int code) {
                    switch (code) {
                        // Only code 0 grants gold; every other code does nothing.
                        case 0:
                            // 支付成功，发放金币
                            paopaolong.getBillingGold(buyId);
                            break;
                        default:
                            break;
                    }
                }
            });
        } catch (RemoteException e) {
            // A RemoteException is only printed, and no gold is granted.
            e.printStackTrace();
        }
    }

    @Override
    public void exitgame() {
        // iapHandler is only set in onCreate, so this fails until onCreate has run.
        iapHandler.obtainMessage(10014).sendToTarget();
    }

    @Override
    public void initZYAG() {
        ZYAdAggregate.instance().registerPlatform(ZYAGPlatformMi.instance());
    }

    @Override
    public String getZYKey() { return "YOUR_ZY_KEY"; }

    @Override
    public String getUmengChannel() {
        return "泡泡龙小米";
    }

    @Override
    public String getUmengKey() { return "YOUR_UMENG_KEY"; }
}
