/*
 * Loads one ad from an HTTP ad endpoint, renders it inside a view, and turns user touches into
 * link opens, APK downloads and tracking pings. loadView returns a FrameLayout at once and sends a
 * signed GET request; the JSON reply is parsed on OkHttp's thread, which builds child views
 * through runOnUiThread and then stores click and tracking fields from the ad object. onTouch
 * records touch coordinates, and on release calls click() and reportClick(), which read those
 * stored fields. The download-service listener methods fire lifecycle and conversion pings, and
 * the nested LoadView starts, pauses and resumes display-tracking timers as its window becomes
 * visible or hidden.
 */
package com.telnodex.zyadaggregate.zyagadviewapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnodex.zyadaggregate.ZYAGLogger;
import com.telnodex.zyadaggregate.ZYTimer;
import com.telnodex.zyadaggregate.zyagapiutils.ApkDownloadService;
import com.telnodex.zyadaggregate.zyagapiutils.LocationUtil;
import com.telnodex.zyadaggregate.zyagapiutils.ZYAGApiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one loaded ad: every click, tracking and timer field below is overwritten by
 * the latest loadView response, and the same instance is set as touch listener on the rendered
 * content and registered as download listener when an APK download starts.
 */
class ZYAGAdviewApiViewLoader implements View.OnTouchListener, ApkDownloadService.Listener {

    /**
     * Compared against the adType argument of loadView to choose the banner or interstitial layout
     * and close button, and sent to the server as the "pt" parameter.
     */
    static int AD_TYPE_BANNER = 0;
    static int AD_TYPE_INTERSTITIAL = 1;

    /**
     * Read when the interstitial close button is built after the response arrives, so it has to be
     * set before the ad finishes loading to be attached.
     */
    private View.OnClickListener closeButtonListener;

    /**
     * Each coordinate stays -999 until the first touch of that kind is seen, so a click report or
     * link built before any touch carries -999 in those places.
     */
    private int _clickDownX = -999;
    private int _clickDownY = -999;
    private int _clickUpX = -999;
    private int _clickUpY = -999;

    /**
     * Taken from the ad's "act" key, defaulting to 0; click() acts only on 1 (open a link) or 2
     * (fetch download info and start a download), and any other value makes a click do nothing
     * beyond the click report.
     */
    private int _adContentType;
    /**
     * Taken from "altype", defaulting to 0; with a link present, 0 lets openLink run and 1 lets
     * openGDTLink run.
     */
    private int _landpageType;
    private String _linkUrl;
    private String _deepLinkUrl;
    /**
     * Click-report URL templates from the "ec" array, filled with coordinates, device id and
     * location by reportClick.
     */
    private JSONArray _checkClickUrls;
    /**
     * The "es" object: each key is a delay in whole seconds and each value an array of URLs to
     * request once that timer fires.
     */
    private JSONObject _displayTimerInfo;
    /**
     * URL template from "gdt_conversion_link" whose __ACTION_ID__ and __CLICK_ID__ placeholders
     * are filled by the download listener methods.
     */
    private String _gdtConversionLink;
    /**
     * Ping URL arrays from "surl", "furl", "iurl" and "ourl", requested by the start, finish,
     * install and open callbacks in that order.
     */
    private JSONArray _startDownloadUrls;
    private JSONArray _finishDownloadUrls;
    private JSONArray _installApkUrls;
    private JSONArray _openApkUrls;

    /**
     * Set from "clickid" in the download-info reply; it replaces __CLICK_ID__ in later conversion
     * pings, and while null that placeholder is sent unchanged.
     */
    private String _clickId;
    /**
     * Stays null until LoadView first becomes visible after the timer info has been stored; pause
     * and resume skip their work while it is null.
     */
    private ArrayList<ZYTimer> _displayTimers;

    //开始下载
    @Override
    public void onStartDownload(String apkName) {
        // The toast goes through runOnUiThread so it is shown on the main thread whatever thread
        // delivers this callback.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(_activity, apkName + "开始下载", Toast.LENGTH_SHORT).show();
            }
        });
        //通知开始下载
        if(_startDownloadUrls != null) {
            // One try surrounds the whole loop, so a JSONException on any element stops the pings
            // for the remaining elements.
            try {
                for (int i = 0; i < _startDownloadUrls.length(); i++) {
                    // Fire-and-forget GET: failures are ignored and each response is closed only
                    // to release its connection; nothing waits on the result.
                    _client.newCall(new Request.Builder().url(_startDownloadUrls.getString(i)).get().build())
                            .enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    response.close();
                                }
                            });
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The conversion ping for the start of a download sends "5" as the action id; for example
        // a template ending in "action=__ACTION_ID__&cid=__CLICK_ID__" with click id "abc" becomes
        // "action=5&cid=abc".
        if(_gdtConversionLink != null){
            String newLink = _gdtConversionLink.replace("__ACTION_ID__", "5");
            if(_clickId != null) {
                newLink = newLink.replace("__CLICK_ID__", _clickId);
            }
            _client.newCall(new Request.Builder().url(newLink).get().build())
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            response.close();
                        }
                    });
        }
    }

    //下载完成
    @Override
    public void onFinishDownload(String apkName) {
        // Mirrors onStartDownload, with a download-finished toast, the "furl" list, and "7" as the
        // conversion action id.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(_activity, apkName + "下载成功", Toast.LENGTH_SHORT).show();
            }
        });
        //通知下载完成
        if(_finishDownloadUrls != null) {
            // A JSONException on any element ends the loop here as well, skipping the later pings.
            try {
                for (int i = 0; i < _finishDownloadUrls.length(); i++) {
                    _client.newCall(new Request.Builder().url(_finishDownloadUrls.getString(i)).get().build())
                            .enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    response.close();
                                }
                            });
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(_gdtConversionLink != null){
            // The finish ping differs from the start ping only in this action id value.
            String newLink = _gdtConversionLink.replace("__ACTION_ID__", "7");
            if(_clickId != null) {
                newLink = newLink.replace("__CLICK_ID__", _clickId);
            }
            _client.newCall(new Request.Builder().url(newLink).get().build())
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            response.close();
                        }
                    });
        }
    }

    //安装完成
    @Override
    public void onInstallApk(final String packageName) {
        // Mirrors the other callbacks for a finished install, using a long toast that shows the
        // package name, the "iurl" list and "6" as the action id.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(_activity, "安装成功" + packageName, Toast.LENGTH_LONG).show();
            }
        });
        //通知安装完成
        if(_installApkUrls != null) {
            try {
                for (int i = 0; i < _installApkUrls.length(); i++) {
                    _client.newCall(new Request.Builder().url(_installApkUrls.getString(i)).get().build())
                            .enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    response.close();
                                }
                            });
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(_gdtConversionLink != null){
            // Any "__CLICK_ID__" left in the template stays in the URL when no click id has been
            // recorded.
            String newLink = _gdtConversionLink.replace("__ACTION_ID__", "6");
            if(_clickId != null) {
                newLink = newLink.replace("__CLICK_ID__", _clickId);
            }
            _client.newCall(new Request.Builder().url(newLink).get().build())
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            response.close();
                        }
                    });
        }
    }

    //激活
    @Override
    public void onOpenApk() {
        //通知激活
        if(_openApkUrls != null) {
            // The open callback shows no toast and sends no conversion-link ping; it only requests
            // each URL in "ourl".
            try {
                for (int i = 0; i < _openApkUrls.length(); i++) {
                    _client.newCall(new Request.Builder().url(_openApkUrls.getString(i)).get().build())
                            .enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    response.close();
                                }
                            });
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates one ZYTimer per key of the "es" object, each scheduled with that key's delay and
     * each, when it fires, requesting all URLs listed under its key.
     */
    private void initDisplayTimers() {
        if(_displayTimerInfo != null) {
            _displayTimers = new ArrayList<>();
            Iterator<String> i = _displayTimerInfo.keys();
            while (i.hasNext()) {
                final String key = i.next();
                // Keys are seconds as decimal strings, so key "5" gives 5000 ms; a key that is not
                // an integer makes parseInt throw NumberFormatException.
                int interval = Integer.parseInt(key) * 1000;
                ZYTimer timer = new ZYTimer();
                // Inside this task the loop variable i shadows the outer iterator i; the key is
                // reached through the final copy captured above.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // The URL array is looked up when the timer fires, not when it is
                            // scheduled, so it reads whatever object _displayTimerInfo holds at
                            // that time.
                            JSONArray urls = _displayTimerInfo.getJSONArray(key);
                            for (int i = 0; i < urls.length(); i++) {
                                String url = urls.getString(i);
                                // Device id and the latitude and longitude values held by
                                // LocationUtil at firing time replace the placeholders, so a URL
                                // without them is sent unchanged.
                                url = url.replace("{UUID}", ZYAGApiUtils.getIMEI(_activity));
                                url = url.replace("{LATITUDE}", String.valueOf(LocationUtil.latitude));
                                url = url.replace("{LONGITUDE}", String.valueOf(LocationUtil.longitude));

                                _client.newCall(new Request.Builder().get().url(url).build())
                                        .enqueue(new Callback() {
                                            @Override
                                            public void onFailure(Call call, IOException e) {
                                                e.printStackTrace();
                                            }

                                            @Override
                                            public void onResponse(Call call, Response response) throws IOException {
                                                // Unlike the lifecycle pings, the body is read and
                                                // logged, which also consumes the response.
                                                ZYAGLogger.Log(response.body().string());
                                            }
                                        });
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, interval);
                // Timers are kept so pause() and resume() can reach every one of them when the
                // window visibility changes.
                _displayTimers.add(timer);
            }
        }
    }

    /**
     * Called by LoadView whenever its window stops being visible; it does nothing before the
     * timers exist.
     */
    void pause() {
        if(_displayTimers != null) {
            for (ZYTimer timer : _displayTimers) {
                timer.pause();
            }
        }
    }
    /**
     * Called by LoadView when its window becomes visible again after the timers were created.
     */
    void resume() {
        if(_displayTimers != null) {
            for (ZYTimer timer : _displayTimers) {
                timer.resume();
            }
        }
    }

    /**
     * Every onLoadSuccess and onLoadFailure call in this class is made from a Runnable passed to
     * runOnUiThread and is skipped when this is null.
     */
    private IZYAGAdviewApiViewLoaderCallback _callback;
    IZYAGAdviewApiViewLoaderCallback getCallback() {
        return _callback;
    }
    void setCallback(IZYAGAdviewApiViewLoaderCallback callback) {
        this._callback = callback;
    }

    private OkHttpClient _client;
    private Activity _activity;
    /**
     * One OkHttpClient per loader carries every request this loader makes; the Activity supplies
     * UI thread access, assets, window metrics and the context for intents and services.
     */
    ZYAGAdviewApiViewLoader(Activity ctx) {
        _client = new OkHttpClient();
        _activity = ctx;

    }

    /**
     * Uses the fields stored from the last ad response; for content type 1 the three openers are
     * tried in turn and the first one that starts an activity ends the search, so a working deep
     * link wins over both landing-page links.
     */
    private void click() {
        if(_adContentType == 1) {
            if(openDeepLink()) {
                return;
            }
            if(openLink()) {
                return;
            }
            if(openGDTLink()) {
                return;
            }
        } else if(_adContentType == 2) {
            // For content type 2 the link URL is not opened; it is fetched as JSON describing the
            // download, with an IOException only printed.
            _client.newCall(new Request.Builder().url(_linkUrl).get().build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String downloadInfoJson = response.body().string();
                    try {
                        JSONObject downloadInfoJsonData = new JSONObject(downloadInfoJson);
                        // The download continues only when "ret" is present and equals 0 and a
                        // "data" object exists; any other reply is dropped without a callback.
                        if(downloadInfoJsonData.has("ret") && downloadInfoJsonData.getInt("ret") == 0) {
                            if(downloadInfoJsonData.has("data")) {
                                JSONObject downloadData = downloadInfoJsonData.getJSONObject("data");
                                final String downloadUrl = downloadData.has("dstlink") ? downloadData.getString("dstlink") : null;
                                // The click id is stored before the UI post so the conversion
                                // pings sent by the download listener can fill it in.
                                _clickId = downloadData.has("clickid") ? downloadData.getString("clickid") : null;
                                _activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(downloadUrl != null) {
                                            HttpUrl downloadUrlObj = HttpUrl.parse(downloadUrl);
                                            // The APK file name is chosen in three steps: the
                                            // "fsname" query parameter, else a last path segment
                                            // containing ".apk" (for example ".../files/game.apk"
                                            // gives "game.apk"), else a timestamp name.
                                            String apkName = downloadUrlObj.queryParameter("fsname");
                                            if(apkName == null) {
                                                List<String> downloadUrlPathSegments = downloadUrlObj.pathSegments();
                                                if(downloadUrlPathSegments.size() > 0) {
                                                    String lastSegment = downloadUrlPathSegments.get(downloadUrlPathSegments.size() - 1);
                                                    if(lastSegment.contains(".apk")) {
                                                        apkName = lastSegment;
                                                    }
                                                }
                                            }

                                            if(apkName == null) {
                                                // Fallback name from the current time in
                                                // milliseconds, for example 1500000000000 gives
                                                // "1500000000000.apk".
                                                apkName = String.valueOf((new Date()).getTime()) + ".apk";
                                            }
                                            // The same hashCode() string is used as the listener
                                            // key and as the notification tag passed to the
                                            // service, so the two identify the same download.
                                            ApkDownloadService.addListener(String.valueOf(hashCode()), ZYAGAdviewApiViewLoader.this);
                                            Intent intent = new Intent(_activity, ApkDownloadService.class);
                                            intent.putExtra(ApkDownloadService.KEY_DOWNLOAD_URL, downloadUrl);
                                            intent.putExtra(ApkDownloadService.KEY_APK_NAME, apkName);
                                            intent.putExtra(ApkDownloadService.KEY_NOTIF_TAG, String.valueOf(hashCode()));
                                            _activity.startService(intent);
                                        }
                                    }
                                });

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Requests every click-report URL after replacing its placeholders, and logs each response
     * body; failures are only printed.
     */
    private void reportClick() {
        if(_checkClickUrls != null) {
            for(int i=0; i<_checkClickUrls.length(); i++) {
                String checkUrl = null;
                try {
                    // An element that is not a string is skipped by the continue below, so one bad
                    // entry does not stop the remaining reports.
                    checkUrl = _checkClickUrls.getString(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                // Both coordinate placeholders receive the same JSON text; for a press at (12,30)
                // released at (14,31) it becomes {"down_x":"12",
                // "down_y":"30","up_x":"14","up_y":"31"} with every value quoted as a string.
                checkUrl = checkUrl.replace("{ABSOLUTE_COORD}", "{\"down_x\":\""+_clickDownX+"\", \"down_y\":\""+_clickDownY+"\",\"up_x\":\""+_clickUpX+"\",\"up_y\":\""+_clickUpY+"\"}");
                checkUrl = checkUrl.replace("{RELATIVE_COORD}", "{\"down_x\":\""+_clickDownX+"\", \"down_y\":\""+_clickDownY+"\",\"up_x\":\""+_clickUpX+"\",\"up_y\":\""+_clickUpY+"\"}");
                checkUrl = checkUrl.replace("{UUID}", ZYAGApiUtils.getIMEI(_activity));
                checkUrl = checkUrl.replace("{LATITUDE}", String.valueOf(LocationUtil.latitude));
                checkUrl = checkUrl.replace("{LONGITUDE}", String.valueOf(LocationUtil.longitude));

                _client.newCall(new Request.Builder().url(checkUrl).get().build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ZYAGLogger.Log(response.body().string());
                    }
                });
            }
        }
    }

    /**
     * Tried only for landing-page type 1 with a link present; the down and up coordinates fill the
     * __DOWN_X__ style placeholders before the URL is opened with ACTION_VIEW.
     */
    private boolean openGDTLink() {
        boolean hasOpened = false;
        if(_landpageType == 1 && _linkUrl != null) {
            String gdtUrl = _linkUrl;
            gdtUrl = gdtUrl.replace("__DOWN_X__", String.valueOf(_clickDownX));
            gdtUrl = gdtUrl.replace("__DOWN_Y__", String.valueOf(_clickDownY));
            gdtUrl = gdtUrl.replace("__UP_X__", String.valueOf(_clickUpX));
            gdtUrl = gdtUrl.replace("__UP_Y__", String.valueOf(_clickUpY));
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse(gdtUrl);
                intent.setData(content_url);
                _activity.startActivity(intent);
                // Reached only when startActivity returns; an ActivityNotFoundException leaves the
                // result false, so click() moves on to the next option.
                hasOpened = true;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        return hasOpened;
    }

    /**
     * Same substitution and ACTION_VIEW launch as openGDTLink, but run only for landing-page type
     * 0, which is also the value used when "altype" is absent.
     */
    private boolean openLink() {
        boolean hasOpened = false;
        if(_landpageType == 0 && _linkUrl != null) {
            String linkUrl = _linkUrl;

            linkUrl = linkUrl.replace("__DOWN_X__", String.valueOf(_clickDownX));
            linkUrl = linkUrl.replace("__DOWN_Y__", String.valueOf(_clickDownY));
            linkUrl = linkUrl.replace("__UP_X__", String.valueOf(_clickUpX));
            linkUrl = linkUrl.replace("__UP_Y__", String.valueOf(_clickUpY));
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse(linkUrl);
                intent.setData(content_url);
                _activity.startActivity(intent);
                hasOpened = true;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        return hasOpened;
    }

    /**
     * The deep link is opened exactly as given, with no coordinate placeholders replaced, and
     * returns false when no app handles it.
     */
    private boolean openDeepLink() {
        boolean hasOpened = false;
        if (_deepLinkUrl != null) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse(_deepLinkUrl);
                intent.setData(content_url);
                _activity.startActivity(intent);
                hasOpened = true;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        return hasOpened;
    }

    void setCloseButtonListener(View.OnClickListener l) {
        this.closeButtonListener = l;
    }
    View.OnClickListener getCloseButtonListener() {
        return this.closeButtonListener;
    }
    /**
     * Returns a LoadView holding an empty RelativeLayout sized width by height dip; the ad request
     * runs in the background and its result fills that layout later through runOnUiThread,
     * reporting to the callback.
     */
    View loadView(int width, int height, String appid, int adType) {
        //总是获取地理位置
        LocationUtil.initLocation(_activity);

        final RelativeLayout bannerView = new RelativeLayout(_activity);

        final LoadView returnView = new LoadView(_activity);
        // The banner container is centered inside the returned frame, so when the frame is larger
        // the ad sits in its middle.
        FrameLayout.LayoutParams bannerViewLayoutParams = new FrameLayout.LayoutParams(ZYAGApiUtils.dip2px(_activity, width), ZYAGApiUtils.dip2px(_activity, height));
        bannerViewLayoutParams.gravity = Gravity.CENTER;
        returnView.addView(bannerView, bannerViewLayoutParams);

        Point p = new Point();

        DisplayMetrics dm = new DisplayMetrics();
        // The full display size in pixels goes out as "sw" and "sh", and the density factor as
        // "deny".
        _activity.getWindowManager().getDefaultDisplay().getSize(p);
        _activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        String netTypeStr = "wifi";
        // Network type codes 4, 3 and 2 map to "4g", "3g" and "2g"; 1 and any other code leave the
        // default "wifi".
        switch (ZYAGApiUtils.getNetType(_activity)) {
            case 4:
                netTypeStr = "4g";
                break;
            case 3:
                netTypeStr = "3g";
                break;
            case 2:
                netTypeStr = "2g";
                break;
            case 1:
                netTypeStr = "wifi";
                break;
        }

        String sn = ZYAGApiUtils.getIMEI(_activity);
        String os = "0";
        String nop = ZYAGApiUtils.getOperatorNum(_activity);
        String pack = _activity.getApplicationInfo().packageName;
        String time = String.valueOf((new Date()).getTime());
        String secretKey = "YOUR_ADVIEW_SECRET_KEY";
        //请求签名
        String token = ZYAGApiUtils.getMd5(appid + sn + os + nop + pack + time + secretKey);
        //请求地址（系统属性 zyag.adview.url 可指向其他服务器）
        HttpUrl url = HttpUrl.parse(System.getProperty("zyag.adview.url", "https://open.adview.cn/agent/openRequest.do")).newBuilder().addQueryParameter("n", "1")
                .addQueryParameter("appid", appid)
                .addQueryParameter("pt", String.valueOf(adType))
                .addQueryParameter("supmacro", "1")
                .addQueryParameter("supGdtUrl", "1")
                .addQueryParameter("w", String.valueOf(width))
                .addQueryParameter("h", String.valueOf(height))
                .addQueryParameter("os", os)
                .addQueryParameter("bdr", Build.VERSION.RELEASE)
                .addQueryParameter("tp", Build.MODEL)
                .addQueryParameter("brd", Build.BRAND)
                .addQueryParameter("sw", String.valueOf(p.x))
                .addQueryParameter("sh", String.valueOf(p.y))
                .addQueryParameter("deny", String.valueOf(dm.density))
                .addQueryParameter("sn", sn)
                .addQueryParameter("mc", ZYAGApiUtils.getMacAddress())
                .addQueryParameter("andid", ZYAGApiUtils.getAndroidID(_activity))
                .addQueryParameter("nt", netTypeStr)
                .addQueryParameter("nop", nop)
                .addQueryParameter("tab", ZYAGApiUtils.isTabletDevice(_activity) ? "1" : "0")
                .addQueryParameter("ua", "Android")
                .addQueryParameter("tm", "0")
                .addQueryParameter("pack", pack)
                .addQueryParameter("time", time)
                .addQueryParameter("token", token).build();

        Request request = new Request.Builder().url(url).get().build();
        final ZYAGAdviewApiViewLoader loader = this;
        // Both outcomes of this request reach the callback only through runOnUiThread, and every
        // view is added from there as well, because this callback runs on an OkHttp thread.
        _client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // A network failure reports the exception's localized message as the failure text.
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(_callback != null) {
                            _callback.onLoadFailure(e.getLocalizedMessage());
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is decoded as UTF-8 no matter what the response headers declare.
                String responseJsonString = new String(response.body().bytes(), "utf-8");
                ZYAGLogger.Log("responseJsonString = " + responseJsonString);
                try {
                    final JSONObject responseObj = new JSONObject(responseJsonString);
                    int res = responseObj.getInt("res");
                    // A "res" of 0 means the server returned no ad; its "mg" text is passed on as
                    // the failure reason.
                    if(res == 0) {
                        _activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(_callback != null) {
                                    try {
                                        _callback.onLoadFailure(responseObj.getString("mg"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // Used when the failure reply has no readable "mg" string.
                                        _callback.onLoadFailure("未知错误");
                                    }
                                }
                            }
                        });

                    } else {
                        // Only a reply with exactly one ad is rendered; a missing, empty or longer
                        // "ad" array leads to the failure branch further down.
                        if(responseObj.has("ad") && responseObj.getJSONArray("ad").length() == 1) {
                            JSONObject adObj = responseObj.getJSONArray("ad").getJSONObject(0);
                            int adWidth = width;
                            int adHeight = height;
                            if(adObj.has("as")) {
                                String adSizeString = adObj.getString("as");
                                // The ad size string overrides the requested size; for example
                                // "320x50" gives a width of 320 and a height of 50, later
                                // converted with dip2px.
                                if(adSizeString.contains("x")) {
                                    String[] splitComps = adSizeString.split("x");
                                    adWidth = Integer.parseInt(splitComps[0]);
                                    adHeight = Integer.parseInt(splitComps[1]);
                                }
                            }
                            final int finalWidth = adWidth;
                            final int finalHeight = adHeight;
                            final int at = adObj.getInt("at");
                            // The "at" value chooses the renderer: 4 HTML, 1 text, 0 or 3 a single
                            // image, 2 icon, image and text; any other value reports a failure.
                            if(at == 4) {
                                final String htmlContent = adObj.getString("xs");
                                _activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        WebView webView = new WebView(_activity);
                                        webView.setHorizontalScrollBarEnabled(false);
                                        webView.setVerticalScrollBarEnabled(false);
                                        // The HTML arrives inline in "xs" and is loaded directly
                                        // into the WebView instead of from a URL.
                                        webView.loadData(htmlContent, "text/html", "utf-8");
                                        // The loader is the touch listener so coordinates are
                                        // recorded, but onTouch only sends click reports for a
                                        // WebView and leaves navigation to the page itself.
                                        webView.setOnTouchListener(loader);
                                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ZYAGApiUtils.dip2px(_activity, finalWidth), ZYAGApiUtils.dip2px(_activity, finalHeight));
                                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                        bannerView.addView(webView, layoutParams);
                                        if(_callback != null) {
                                            _callback.onLoadSuccess();
                                        }
                                    }
                                });
                            } else if(at == 1) {
                                final String ati = adObj.has("ati") ? adObj.getString("ati") : "";
                                final String ast = adObj.has("ast") ? adObj.getString("ast") : "";
                                final String ate = adObj.has("ate") ? adObj.getString("ate") : "";
                                _activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        RelativeLayout layout = new RelativeLayout(_activity);
                                        // The colored layout fills the ad area and carries the
                                        // touch listener, so a touch anywhere on it counts as a
                                        // click.
                                        layout.setBackgroundColor(0xffffc000);
                                        layout.setOnTouchListener(loader);
                                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ZYAGApiUtils.dip2px(_activity, finalWidth), ZYAGApiUtils.dip2px(_activity, finalHeight));
                                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                        bannerView.addView(layout, layoutParams);

                                        TextView ati_textView = new TextView(_activity);
                                        ati_textView.setText(ati);
                                        ati_textView.setSingleLine(true);
                                        ati_textView.setTextColor(0xff666666);
                                        // setTextSize with one argument uses sp, while the top and
                                        // left margins below are raw pixels, not dip.
                                        ati_textView.setTextSize(15);
                                        RelativeLayout.LayoutParams ati_textView_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                        ati_textView_param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                        ati_textView_param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                        ati_textView_param.topMargin = 10;
                                        ati_textView_param.leftMargin = 50;
                                        layout.addView(ati_textView, ati_textView_param);

                                        TextView ast_textView = new TextView(_activity);
                                        ast_textView.setText(ast);
                                        ast_textView.setSingleLine(true);
                                        ast_textView.setTextColor(0xff666666);
                                        ast_textView.setTextSize(8);
                                        RelativeLayout.LayoutParams ast_textView_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                        ast_textView_param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                        ast_textView_param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                        ast_textView_param.topMargin = 80;
                                        ast_textView_param.leftMargin = 50;
                                        layout.addView(ast_textView, ast_textView_param);

                                        if(_callback != null) {
                                            _callback.onLoadSuccess();
                                        }
                                    }
                                });
                            } else if(at == 0 || at == 3) {
                                // Only the first URL of the "api" array is displayed; a missing or
                                // empty array throws JSONException and ends in a failure callback.
                                final String adImageUrl = adObj.getJSONArray("api").getString(0);
                                _activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ImageView imageView = ZYAGApiUtils.getImageViewFromUrl(_activity, adImageUrl);
                                        imageView.setClickable(true);
                                        imageView.setOnTouchListener(loader);
                                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ZYAGApiUtils.dip2px(_activity, finalWidth), ZYAGApiUtils.dip2px(_activity, finalHeight));
                                        // Unlike the other renderers, the image is centered only
                                        // horizontally and so sits at the top of the container.
                                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                                        bannerView.addView(imageView, layoutParams);
                                        if(_callback != null) {
                                            _callback.onLoadSuccess();
                                        }
                                    }
                                });
                            } else if(at == 2) {
                                final String ati = adObj.has("ati") ? adObj.getString("ati") : "";
                                final String ast = adObj.has("ast") ? adObj.getString("ast") : "";
                                final String ate = adObj.has("ate") ? adObj.getString("ate") : "";
                                final String aic = adObj.has("aic") ? adObj.getString("aic") : null;
                                final String abi = adObj.has("abi") ? adObj.getString("abi") : null;
                                _activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        RelativeLayout layout = new RelativeLayout(_activity);
                                        layout.setOnTouchListener(loader);
                                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ZYAGApiUtils.dip2px(_activity, finalWidth), ZYAGApiUtils.dip2px(_activity, finalHeight));
                                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                        bannerView.addView(layout, layoutParams);

                                        // Ad type 2 is laid out in one of two ways chosen by the
                                        // adType argument; with any other value only the empty
                                        // layout is added before success is reported.
                                        if(adType == AD_TYPE_BANNER) {

                                            layout.setBackgroundColor(0xff9eb01e);

                                            if(aic != null) {
                                                ImageView aic_imageView = ZYAGApiUtils.getImageViewFromUrl(_activity, aic);
                                                // Banner icon and image are squares whose side is
                                                // the ad height, pinned to the left and right edges
                                                // and stretched from top to bottom.
                                                RelativeLayout.LayoutParams aic_imageView_param = new RelativeLayout.LayoutParams(ZYAGApiUtils.dip2px(_activity, finalHeight), ZYAGApiUtils.dip2px(_activity, finalHeight));
                                                aic_imageView_param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                                aic_imageView_param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                                aic_imageView_param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                                layout.addView(aic_imageView, aic_imageView_param);
                                                aic_imageView.setBackgroundColor(0xff9eb01e);
                                            }
                                            if(abi != null) {
                                                ImageView abi_imageView = ZYAGApiUtils.getImageViewFromUrl(_activity, abi);
                                                RelativeLayout.LayoutParams abi_imageView_param = new RelativeLayout.LayoutParams(ZYAGApiUtils.dip2px(_activity, finalHeight), ZYAGApiUtils.dip2px(_activity, finalHeight));
                                                abi_imageView_param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                                abi_imageView_param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                                abi_imageView_param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                                layout.addView(abi_imageView, abi_imageView_param);
                                                abi_imageView.setBackgroundColor(0xff9eb01e);
                                            }

                                            TextView ati_textView = new TextView(_activity);
                                            ati_textView.setText(ati);
                                            ati_textView.setSingleLine(true);
                                            ati_textView.setTextColor(0xfff9faf3);
                                            ati_textView.setTextSize(15);
                                            RelativeLayout.LayoutParams ati_textView_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                            ati_textView_param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                            ati_textView_param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                            ati_textView_param.topMargin = 10;
                                            // The text begins 10 px past the left square icon,
                                            // whose width is the ad height converted with dip2px.
                                            ati_textView_param.leftMargin = ZYAGApiUtils.dip2px(_activity, finalHeight) + 10;
                                            layout.addView(ati_textView, ati_textView_param);

                                            TextView ast_textView = new TextView(_activity);
                                            ast_textView.setText(ast);
                                            ast_textView.setSingleLine(true);
                                            ast_textView.setTextColor(0xfff8e794);
                                            ast_textView.setTextSize(8);
                                            RelativeLayout.LayoutParams ast_textView_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                            ast_textView_param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                            ast_textView_param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                            ast_textView_param.topMargin = 80;
                                            ast_textView_param.leftMargin = ZYAGApiUtils.dip2px(_activity, finalHeight) + 10;
                                            layout.addView(ast_textView, ast_textView_param);

                                        } else if (adType == AD_TYPE_INTERSTITIAL) {
                                            // The interstitial enlarges the whole container to 300
                                            // by 250 dip, replacing the size given when loadView
                                            // started.
                                            int newWidth = 300;
                                            int newHeight = 250;
                                            FrameLayout.LayoutParams preParams = (FrameLayout.LayoutParams) bannerView.getLayoutParams();
                                            preParams.width = ZYAGApiUtils.dip2px(_activity, newWidth);
                                            preParams.height = ZYAGApiUtils.dip2px(_activity, newHeight);
                                            bannerView.setLayoutParams(preParams);

                                            layout.setBackgroundColor(0xff2c91a7);

                                            // The icon side is a quarter of the new height: 250 /
                                            // 4 = 62.5 dip.
                                            float iconWidth = newHeight / 4.0f;

                                            if(aic != null) {
                                                ImageView aic_imageView = ZYAGApiUtils.getImageViewFromUrl(_activity, aic);
                                                RelativeLayout.LayoutParams aic_imageView_param = new RelativeLayout.LayoutParams(ZYAGApiUtils.dip2px(_activity, iconWidth), ZYAGApiUtils.dip2px(_activity, iconWidth));
                                                aic_imageView_param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                                aic_imageView_param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                                aic_imageView_param.topMargin = 20;
                                                aic_imageView_param.leftMargin = 20;
                                                layout.addView(aic_imageView, aic_imageView_param);
                                            }
                                            if(abi != null) {
                                                ImageView abi_imageView = ZYAGApiUtils.getImageViewFromUrl(_activity, abi);
                                                // The large image is a 250 dip square, the full new
                                                // height, centered and held 40 px above the bottom
                                                // edge.
                                                RelativeLayout.LayoutParams abi_imageView_param = new RelativeLayout.LayoutParams(ZYAGApiUtils.dip2px(_activity, newHeight), ZYAGApiUtils.dip2px(_activity, newHeight));
                                                abi_imageView_param.addRule(RelativeLayout.CENTER_IN_PARENT);
                                                abi_imageView_param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                                abi_imageView_param.bottomMargin = 40;
                                                layout.addView(abi_imageView, abi_imageView_param);
                                            }

                                            TextView ati_textView = new TextView(_activity);
                                            ati_textView.setText(ati);
                                            ati_textView.setSingleLine(true);
                                            ati_textView.setTextColor(0xffffffff);
                                            ati_textView.setTextSize(20);
                                            RelativeLayout.LayoutParams ati_textView_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                            ati_textView_param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                            ati_textView_param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                            // The title sits half an icon (31.25 dip) below the
                                            // top and 40 px past the 62.5 dip icon on the left.
                                            ati_textView_param.topMargin = ZYAGApiUtils.dip2px(_activity, iconWidth / 2.0f);
                                            ati_textView_param.leftMargin = ZYAGApiUtils.dip2px(_activity, iconWidth) + 40;
                                            layout.addView(ati_textView, ati_textView_param);

                                            TextView ast_textView = new TextView(_activity);
                                            ast_textView.setText(ast);
                                            ast_textView.setTextColor(0xffffffff);
                                            ast_textView.setTextSize(12);
                                            // The body text spans the ad width from the response,
                                            // not the enlarged 300 dip, and is centered in the
                                            // layout.
                                            RelativeLayout.LayoutParams ast_textView_param = new RelativeLayout.LayoutParams(ZYAGApiUtils.dip2px(_activity, finalWidth), RelativeLayout.LayoutParams.WRAP_CONTENT);
                                            ast_textView_param.addRule(RelativeLayout.CENTER_IN_PARENT);
                                            layout.addView(ast_textView, ast_textView_param);
                                        }

                                        if(_callback != null) {
                                            _callback.onLoadSuccess();
                                        }
                                    }
                                });
                            } else {
                                // An unsupported type reports failure, yet the logo overlay and
                                // click fields below are still set up for it.
                                _activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(_callback != null) {
                                            _callback.onLoadFailure("不支持该类型广告");
                                        }
                                    }
                                });
                            }

                            // optString returns an empty string when a key is missing, so both
                            // logo image views are always created and added.
                            final String adLogoUrl = adObj.optString("adLogo");
                            final String adIconUrl = adObj.optString("adIcon");
                            _activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ImageView adLogoImageView = ZYAGApiUtils.getImageViewFromUrl(_activity, adLogoUrl);
                                    RelativeLayout.LayoutParams adLogoLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    adLogoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                    adLogoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                    // The ad logo goes to the bottom-right and the ad icon to the
                                    // bottom-left corner of the container, above the content added
                                    // earlier.
                                    bannerView.addView(adLogoImageView, adLogoLayoutParams);

                                    ImageView adIconImageView = ZYAGApiUtils.getImageViewFromUrl(_activity, adIconUrl);
                                    RelativeLayout.LayoutParams adIconLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    adIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                    adIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                    bannerView.addView(adIconImageView, adIconLayoutParams);

                                    // Interstitials also get a close button in the top-right
                                    // corner whose image is the "AdInstlClose.png" asset.
                                    if(adType == AD_TYPE_INTERSTITIAL) {
                                        ImageView closeButton = new ImageView(_activity);
                                        if(closeButtonListener != null) {
                                            closeButton.setOnClickListener(closeButtonListener);
                                        }
                                        // try-with-resources closes the asset stream once the
                                        // drawable is created; a missing asset only leaves the
                                        // button without an image.
                                        try (InputStream closeImage = _activity.getAssets().open("AdInstlClose.png")) {
                                            closeButton.setImageDrawable(Drawable.createFromStream(closeImage, "AdInstlClose.png"));
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        RelativeLayout.LayoutParams closeButtonParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                        closeButtonParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                        closeButtonParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                        bannerView.addView(closeButton, closeButtonParam);
                                    }
                                }
                            });

                            // These click and tracking fields are written on the network thread
                            // after the UI work has been posted, and every later touch, download
                            // callback and timer reads them.
                            _landpageType = adObj.has("altype") ? adObj.getInt("altype") : 0;
                            _linkUrl = adObj.has("al") ? adObj.getString("al") : null;
                            _deepLinkUrl = adObj.has("dl") ? adObj.getString("dl") : null;
                            _checkClickUrls = adObj.has("ec") ? adObj.getJSONArray("ec") : null;
                            _adContentType = adObj.has("act") ? adObj.getInt("act") : 0;
                            _displayTimerInfo = adObj.has("es") ? adObj.getJSONObject("es") : null;

                            _gdtConversionLink = adObj.has("gdt_conversion_link") ? adObj.getString("gdt_conversion_link") : null;
                            _startDownloadUrls = adObj.has("surl") ? adObj.getJSONArray("surl") : null;
                            _finishDownloadUrls = adObj.has("furl") ? adObj.getJSONArray("furl") : null;
                            _installApkUrls = adObj.has("iurl") ? adObj.getJSONArray("iurl") : null;
                            _openApkUrls = adObj.has("ourl") ? adObj.getJSONArray("ourl") : null;

                        } else {
                            // Reached when "ad" is missing or does not contain exactly one
                            // element.
                            _activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(_callback != null) {
                                        _callback.onLoadFailure("ad number not equal 1");
                                    }
                                }
                            });
                        }
                    }
                } catch (final JSONException e) {
                    // Any parsing error, including a missing "res" or "at" key, becomes a failure
                    // callback carrying the exception's message.
                    e.printStackTrace();
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(_callback != null) {
                                _callback.onLoadFailure(e.getLocalizedMessage());
                            }
                        }
                    });
                }
            }
        });

        // Returned before the response arrives, so callers get an empty frame that fills in when
        // the callback runs.
        return returnView;
    }

    void clean() {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // getX and getY are relative to the touched view and are cast to int, so 12.7 is
            // recorded as 12.
            _clickDownX = (int) event.getX();
            _clickDownY = (int) event.getY();

            ZYAGLogger.Log("x = " + _clickDownX + ", y = " + _clickDownY);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            _clickUpX = (int) event.getX();
            _clickUpY = (int) event.getY();
            // performClick is called by hand because this listener consumes the events of
            // non-WebView targets, so the framework does not fire the click itself.
            v.performClick();
            // For a WebView only the click reports are sent and false is returned, so the page
            // handles its own links instead of click().
            if(v instanceof WebView) {
                reportClick();
                return false;
            }
            // click() runs before reportClick(), so the link or download starts before the report
            // requests are queued.
            click();
            reportClick();
        }

        // Returning false for every WebView event lets the page scroll and receive taps, while
        // returning true for other views claims the whole gesture.
        if(v instanceof WebView) {
            return false;
        }
        return true;
    }

    /**
     * Root view returned by loadView; it ties the display-tracking timers to whether its window is
     * visible.
     */
    class LoadView extends FrameLayout {

        public LoadView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            // Timers are created on the first visible change after the timer info exists; if the
            // ad response has not yet arrived, _displayTimers stays null and creation is tried
            // again the next time the window becomes visible.
            if(visibility == View.VISIBLE) {
                if(_displayTimers == null) {
                    initDisplayTimers();
                } else {
                    resume();
                }

            } else {
                // Any non-visible state, GONE or INVISIBLE, pauses all existing timers.
                pause();
            }
        }
    }
}
