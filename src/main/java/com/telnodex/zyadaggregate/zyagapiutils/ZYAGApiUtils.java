/*
 * Static helpers that read device and network facts and do small conversions for building API
 * requests, plus an image loader. Each reader queries an Android system service when called and
 * caches nothing. The only shared state is the OkHttpClient used for image downloads.
 */
package com.telnodex.zyadaggregate.zyagapiutils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import java.io.IOException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * AdView API 请求用到的设备信息与工具方法
 */
public class ZYAGApiUtils {

    /**
     * One client serves every image load, so all loads share its connection pool and worker
     * threads.
     */
    private static OkHttpClient _client = new OkHttpClient();

    /**
     * 设备IMEI，读不到时（无权限、Android 10 以上）用 Android ID，绝不返回 null
     */
    public static String getIMEI(Context context) {
        String imei = null;
        try {
            // getDeviceId throws SecurityException without phone-state permission. Catching it
            // lets the Android ID fallback run.
            imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (imei == null) {
            imei = getAndroidID(context);
        }
        return imei == null ? "" : imei;
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel. Example: 10dp at density 2.75
        // is 27.5, plus 0.5 gives 28, where plain truncation would give 27.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 网络类型：0 无网络，1 wifi，2 2g，3 3g，4 4g
     */
    public static int getNetType(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as 0.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        // The subtype is checked only for non-wifi networks. The listed 2G types give 2, LTE and
        // NR give 4, and any other subtype, unknown ones included, gives 3.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return 4;
            default:
                return 3;
        }
    }

    /**
     * 运营商编号（MCC+MNC，如 46000）
     */
    public static String getOperatorNum(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
    }

    /**
     * 小写十六进制 MD5
     */
    public static String getMd5(String str) {
        try {
            StringBuilder sb = new StringBuilder();
            // Looking up the "utf-8" charset by name can throw UnsupportedEncodingException, an
            // IOException, which is why IOException is caught below.
            for (byte b : MessageDigest.getInstance("MD5").digest(str.getBytes("utf-8"))) {
                // Masking keeps each byte at two digits: byte -1 becomes 255 and prints "ff". The
                // 16 digest bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * wlan0 的 MAC 地址，没有时返回空串
     */
    public static String getMacAddress() {
        try {
            // getNetworkInterfaces can throw SocketException, an IOException, which ends in the
            // empty-string return.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                // Interfaces without a hardware address, such as loopback, return null here and
                // are skipped.
                if ("wlan0".equals(ni.getName()) && mac != null) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        // A colon goes before every byte except the first, giving six pairs such
                        // as "0a:1b:…".
                        sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xff));
                    }
                    return sb.toString();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isTabletDevice(Context context) {
        // The mask isolates the size bits from the other flags packed into screenLayout. Both the
        // large and xlarge sizes count as tablet.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * 图片在后台线程下载，完成后在主线程显示；下载完成前显示纯色占位
     */
    public static ImageView getImageViewFromUrl(Context context, String url) {
        final ImageView imageView = new ImageView(context);
        // The grey placeholder stays if the URL does not parse, the request fails, or the body
        // does not decode.
        imageView.setImageDrawable(new ColorDrawable(0xffdddddd));
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return imageView;
        }
        // enqueue returns at once and runs the callbacks on OkHttp's worker thread, not the main
        // thread.
        _client.newCall(new Request.Builder().url(httpUrl).get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // decodeStream returns null for a body that is not an image, so nothing is posted.
                final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                // Closing the response releases its connection back to the shared client.
                response.close();
                if (bitmap != null) {
                    // Views may only be changed on the main thread, so the bitmap is posted there.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        });
        // Returned before the download finishes, so the caller can place the view right away.
        return imageView;
    }
}
