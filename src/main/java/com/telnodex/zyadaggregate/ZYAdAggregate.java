/*
 * Loads, merges and serves ad-zone configuration for a set of registered ad platforms, and reports
 * ad events over HTTP. Platforms must be registered first, because loadDefaultConfig maps their
 * names to ids while it parses the bundled JSON. load then builds zone objects keyed by the zone
 * names in the default config, taking each zone's settings from the active config or from the
 * default. refreshRemoteConfig asks a server for a newer config, decrypts and decodes the reply,
 * and saves it encrypted to a file when its version is higher. Once a base config exists, every
 * outcome of that refresh ends with load on the UI thread. All state lives in one lazily created
 * instance reached through instance().
 */
package com.telnodex.zyadaggregate;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.telnodex.zylib.ZYGameServer;
import com.telnodex.zylib.ZYParamOnline;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared object: the constructor is private, so every caller goes through instance(), and
 * zones, platforms and the active config are shared by all of them.
 */
public class ZYAdAggregate {
    /**
     * Created on the first instance() call and kept for the life of the process.
     */
    private static ZYAdAggregate _instance;
    /**
     * Receives the outcome of refreshRemoteConfig; it may stay null, and every callback site
     * checks for that before calling it.
     */
    public IZYAdAggregateDelegate delegate;
    /**
     * Base URL for refreshRemoteConfig. It must be set first and must parse with HttpUrl.parse,
     * because its scheme, host, port and path are copied into the request URL.
     */
    public String configHost;
    /**
     * Device identifier sent as "s" with config requests and as "ud" with analytics posts; the
     * constructor fills it.
     */
    private String _deviceSymbol;
    /**
     * 1 when the game server reports the language "zh", 2 for any other language; sent as "l" and
     * "lg".
     */
    private int _language;
    private int _device;
    /**
     * Zone objects keyed by zone name. load creates each one once and then only swaps its
     * zoneConfig, so a zone returned by getAdZoneByName stays current across reloads.
     */
    private HashMap<String, ZYAGAdZone> _adZones;
    /**
     * Registered platforms keyed by their typeId(). registerPlatform fills it; loadDefaultConfig,
     * createPlatformAdapter and getPlatformById read it.
     */
    private HashMap<Integer, ZYAGAdPlatform> _adPlatforms;
    private OkHttpClient _client;
    /**
     * Bundled fallback config. load walks its zone names, so it must be non-null before load runs;
     * loadDefaultConfig sets it, and it can also be assigned directly.
     */
    public ZYAGGlobalConfig defaultGlobalConfig;
    /**
     * The config last passed to load, after load has filled in default zone configs.
     * sendAnalyticsEvent and getAnalyticsUrl read it.
     */
    private ZYAGGlobalConfig _globalConfig;

    public static ZYAdAggregate instance(){
        if(_instance == null) {
            _instance = new ZYAdAggregate();
        }

        return _instance;
    }

    private ZYAdAggregate() {
        // Tries three identifier sources in turn, taking the first that is non-null, non-empty and
        // not the all-zero identifier string. Each later check only calls its source when the
        // earlier ones gave nothing usable.
        if(_deviceSymbol == null || _deviceSymbol.isEmpty() || _deviceSymbol.equals("00000000-0000-0000-0000-000000000000")) {
            _deviceSymbol = ZYGameServer.getInstance().getIdfa();
        }

        if(_deviceSymbol == null || _deviceSymbol.isEmpty() || _deviceSymbol.equals("00000000-0000-0000-0000-000000000000")) {
            _deviceSymbol = ZYGameServer.getInstance().getIdfv();
        }

        if(_deviceSymbol == null || _deviceSymbol.isEmpty() || _deviceSymbol.equals("00000000-0000-0000-0000-000000000000")) {
            _deviceSymbol = ZYGameServer.getInstance().getOpenUdid();
        }

        // Maps the language to the numeric code the server expects: "zh" gives 1, while "en" or
        // any other value gives 2.
        _language = ZYGameServer.getInstance().getLanguage().equals("zh") ? 1 : 2;
        _device = 1;

        _adZones = new HashMap<String, ZYAGAdZone>();
        _adPlatforms = new HashMap<Integer, ZYAGAdPlatform>();

        // One client serves both the config fetch and the analytics posts, so they share its
        // connection pool.
        _client = new OkHttpClient();
    }

    /**
     * Joins items with the separator between neighbours but not after the last. join("/",
     * ["a","b","c"]) gives "a/b/c", a single item gives just that item, and an empty list gives
     * "". The index check compares against items.size() - 1 on every pass.
     */
    public static String join(String separator, List<String> items) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        for(String e : items) {
            if(i == items.size() - 1) {
                sb.append(e);
            } else {
                sb.append(e).append(separator);
            }

            i++;
        }

        return new String(sb);
    }

    public String getVersion() {
        // Needs a live activity from ZYParamOnline; the version name comes from the package
        // manager entry for the app's own package.
        Activity activity = ZYParamOnline.getInstance().getActivity();
        String versionName = null;
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Falls back to the literal "unknow" so the "si" parameter still has a value.
            versionName = "unknow";
        }

        return versionName;
    }

    /**
     * Fetches the ad config from configHost on a background thread. Every outcome ends with
     * exactly one load() call and one delegate callback on the UI thread. Failures fall back to
     * the local config, or the default config when no local copy can be read. With neither, the
     * delegate is told of the failure at once and nothing is fetched or loaded.
     */
    public void refreshRemoteConfig(ZoneType[] zoneTypes) {
        // Builds a bit mask with one bit per requested zone type, bit (value - 1). For example,
        // Banner(1) and Video(3) give 1 | 4 = 5. Repeated types leave the mask unchanged, and an
        // empty array sends 0.
        int position = 0;
        for(ZoneType type : zoneTypes) {
            position = position | (1 << (type.value - 1));
        }

        // A readable saved config is preferred over the bundled default as the base that failures
        // fall back to and as the version the server compares against.
        ZYAGGlobalConfig localConfig = getLocalGlobalConfig();
        if(localConfig == null) {
            localConfig = defaultGlobalConfig;
        }

        // Without a default config there is no zone to load a remote config into.
        if(localConfig == null) {
            if(delegate != null) {
                delegate.onRefreshRemoteConfigFailed("no default config");
            }
            return;
        }

        ZYAGLogger.Log("本地配置信息：" + localConfig.toString());

        // A final copy is needed because the anonymous callbacks below capture this variable and
        // load it on every failure path.
        final ZYAGGlobalConfig finalLocalConfig = localConfig;

        String zyKey = ZYParamOnline.getInstance().getTelnodexKey();

        // The host part keeps any path already in configHost: its segments are joined and added
        // before the fixed service path, so a base with a path prefix still reaches the service
        // under it.
        HttpUrl urlHostPart = HttpUrl.parse(configHost);
        HttpUrl url = new HttpUrl.Builder()
                .scheme(urlHostPart.scheme())
                .host(urlHostPart.host())
                .port(urlHostPart.port())
                .addPathSegments(join("/", urlHostPart.pathSegments()))
                .addPathSegments("ZYConvergeServer/app/v1/gp/GetPolymerizationInfo")
                .addQueryParameter("z", zyKey)
                .addQueryParameter("s", _deviceSymbol)
                .addQueryParameter("l", String.valueOf(_language))
                .addQueryParameter("d", String.valueOf(_device))
                .addQueryParameter("p", String.valueOf(position))
                .addQueryParameter("si", getVersion())
                .addQueryParameter("v", String.valueOf(localConfig.configVersion))
                .build();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        Call call = _client.newCall(request);
        // enqueue returns at once. OkHttp runs the callbacks on its own worker thread, so each one
        // hands its work to the UI thread before touching zones or the delegate.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Activity activity = ZYParamOnline.getInstance().getActivity();
                // Network failure: the base config is loaded and the delegate gets the exception
                // message. This requires the activity still to be available when the callback
                // runs.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        load(finalLocalConfig);

                        ZYAGLogger.LogError("远程配置获取失败：" + e.getLocalizedMessage());

                        if(delegate != null) {
                            delegate.onRefreshRemoteConfigFailed("response error : " + e.getLocalizedMessage());
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                Activity activity = ZYParamOnline.getInstance().getActivity();

                byte[] data = null;

                try {
                    // The body is read here on the worker thread; only the byte array crosses to
                    // the UI thread.
                    data = response.body().bytes();
                } catch (IOException e) {
                    e.printStackTrace();

                    ZYAGLogger.LogError("config parse error : " + e.getLocalizedMessage());

                    // A failed body read is handled like a network failure: load the base config,
                    // then report.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            load(finalLocalConfig);

                            if(delegate != null) {
                                delegate.onRefreshRemoteConfigFailed(e.getLocalizedMessage());
                            }
                        }
                    });

                    return;
                }

                final byte[] finalData = data;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Decryption and JSON parsing run inside the UI-thread runnable. A null
                        // result from decryptData is treated as a failed response and reported
                        // with a fixed message.
                        byte[] decryptedData = ZYAGSecurity.decryptData(finalData);
                        if(decryptedData == null) {
                            String errorMsg = "没有游戏，请去聚合后台同步游戏";

                            ZYAGLogger.LogError("config parse error : " + errorMsg);

                            load(finalLocalConfig);

                            if(delegate != null) {
                                delegate.onRefreshRemoteConfigFailed("response error : " + errorMsg);
                            }
                        } else {
                            String responseString = null;
                            try {
                                responseString = new String(decryptedData, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();

                                ZYAGLogger.LogError("config parse error : " + e.getLocalizedMessage());

                                load(finalLocalConfig);

                                if(delegate != null) {
                                    delegate.onRefreshRemoteConfigFailed("response error : " + e.getLocalizedMessage());
                                }

                                return;
                            }

                            JSONObject responseJsonData = null;
                            try {
                                responseJsonData = new JSONObject(responseString);
                            } catch (JSONException e) {
                                e.printStackTrace();

                                ZYAGLogger.LogError("config parse error : " + e.getLocalizedMessage());

                                load(finalLocalConfig);

                                if(delegate != null) {
                                    delegate.onRefreshRemoteConfigFailed("response error : " + e.getLocalizedMessage());
                                }

                                return;
                            }

                            // Starting at -1 means a reply with no "code" key counts as a failure.
                            // Only an explicit 0 leads to decoding.
                            int responseCode = -1;
                            if(responseJsonData.has("code")) {
                                try {
                                    responseCode = responseJsonData.getInt("code");
                                } catch (JSONException e) {
                                    e.printStackTrace();

                                    load(finalLocalConfig);

                                    if(delegate != null) {
                                        delegate.onRefreshRemoteConfigFailed("response error : " + e.getLocalizedMessage());
                                    }

                                    return;
                                }
                            }

                            // A non-zero code such as 1 loads the base config and reports the
                            // server's "message", or "unknow error" when that key is absent or not
                            // a string.
                            if(responseCode != 0) {
                                //失败
                                load(finalLocalConfig);

                                String errorMessage = "unknow error";
                                if(responseJsonData.has("message")) {
                                    try {
                                        errorMessage = responseJsonData.getString("message");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                ZYAGLogger.LogError("远程配置获取失败："  + errorMessage);

                                if(delegate != null) {
                                    delegate.onRefreshRemoteConfigFailed("response error : " + errorMessage);
                                }
                            } else {
                                // Decodes into a fresh object, so a decode failure leaves the base
                                // config untouched for the fallback load.
                                ZYAGGlobalConfig config = new ZYAGGlobalConfig();
                                try {
                                    config.decode(responseJsonData);
                                } catch (JSONException e) {
                                    e.printStackTrace();

                                    load(finalLocalConfig);

                                    if(delegate != null) {
                                        delegate.onRefreshRemoteConfigFailed("response error : " + e.getLocalizedMessage());
                                    }

                                    return;
                                }

                                ZYAGLogger.Log("远程配置信息：" + config.toString());

                                // Versions decide whether the remote copy replaces the base. With
                                // base version 3, a remote version of 5 is saved and loaded, while
                                // a remote version of 3 or lower keeps the base.
                                if(config.configVersion > finalLocalConfig.configVersion) {
                                    String localConfigPath = getLocalConfigPath();

                                    // Without an activity there is no path, so nothing is saved,
                                    // but the newer remote config is still loaded for this run.
                                    if(localConfigPath != null) {
                                        String jsonString = responseJsonData.toString();
                                        // The response JSON is re-serialised and encrypted so that
                                        // getLocalGlobalConfig can read it back through the same
                                        // decryptData and decode steps on a later start.
                                        byte[] outData = ZYAGSecurity.encryptData(jsonString.getBytes());

                                        try {
                                            writeAllBytesToFile(localConfigPath, outData);
                                        } catch (IOException e) {
                                            e.printStackTrace();

                                            ZYAGLogger.LogError("config parse error : " + e.getLocalizedMessage());

                                            // When the save fails, the valid remote config is
                                            // dropped and the base config is loaded, so memory and
                                            // disk stay in step.
                                            load(finalLocalConfig);

                                            if(delegate != null) {
                                                delegate.onRefreshRemoteConfigFailed("response error : " + e.getLocalizedMessage());
                                            }

                                            return;
                                        }
                                    }

                                    load(config);
                                } else {
                                    //重新赋值一些local里面没有的值
                                    finalLocalConfig.useUmeng = config.useUmeng;
                                    finalLocalConfig.domainUrl = config.domainUrl;

                                    // The base config is kept, but useUmeng and domainUrl were
                                    // just copied from the remote reply. This changes analytics
                                    // routing and getAnalyticsUrl for this run only, since nothing
                                    // is written to disk on this branch.
                                    load(finalLocalConfig);
                                }

                                // Success is reported after load, so the delegate can look zones
                                // up straight away.
                                ZYAGLogger.Log("远程配置获取成功");

                                if(delegate != null) {
                                    delegate.onRefreshRemoteConfigSuccess();
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    private String getLocalConfigPath() {
        Activity activity = ZYParamOnline.getInstance().getActivity();
        if(activity == null) {
            return null;
        }

        return activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/ZYAGConfig.dat";
    }

    /**
     * Precondition: defaultGlobalConfig and the given config, along with its zoneConfigs map, are
     * non-null. Zones that exist only in the given config and not in the default are never
     * created.
     */
    public void load(ZYAGGlobalConfig config) {
        _globalConfig = config;

        // Only zone names found in the default config are visited, so the bundled config fixes
        // which zones exist.
        for(String zoneName: defaultGlobalConfig.zoneConfigs.keySet()) {
            ZYAGAdZoneConfig zoneConfig = null;
            if(_globalConfig.zoneConfigs.containsKey(zoneName)) {
                zoneConfig = _globalConfig.zoneConfigs.get(zoneName);
            }
            // A zone missing from the loaded config, or one flagged useDefaultConfigs, takes the
            // default entry instead.
            if(zoneConfig == null || zoneConfig.useDefaultConfigs) {
                zoneConfig = defaultGlobalConfig.zoneConfigs.get(zoneName);
                if(zoneConfig == null) {
                    continue;
                }

                // Writes the default zone config back into the loaded config object. Later reads
                // through getGlobalConfig therefore see a complete set of zones.
                _globalConfig.zoneConfigs.put(zoneConfig.zoneName, zoneConfig);
            }

            // An existing zone object is reused and only its config is replaced. A new one is
            // built from the zone type.
            ZYAGAdZone zone = _adZones.get(zoneConfig.zoneName);
            if(zone == null) {
                if(zoneConfig.zoneType == ZoneType.Banner) {
                    zone = new ZYAGAdZoneBanner();
                } else if(zoneConfig.zoneType == ZoneType.Interstitial) {
                    zone = new ZYAGAdZoneInterstitial();
                } else if(zoneConfig.zoneType == ZoneType.Video) {
                    zone = new ZYAGAdZoneVideo();
                } else if(zoneConfig.zoneType == ZoneType.Splash) {
                    zone = new ZYAGAdZoneSplash();
                } else if(zoneConfig.zoneType == ZoneType.Native) {
                    zone = new ZYAGAdZoneNative();
                }

                // A null or unrecognised zone type yields no zone object, and the name is skipped
                // without an entry in _adZones.
                if(zone == null) {
                    continue;
                }

                _adZones.put(zoneConfig.zoneName, zone);
            }

            zone.zoneConfig = zoneConfig;
        }
    }

    /**
     * Returns a new adapter for the platform and zone type named in platformConfig. It returns
     * null when the platform id was never registered, when the platform has no adapter class for
     * that zone type, or when construction fails.
     */
    public ZYAGAdPlatformAdapter createPlatformAdapter(ZYAGAdPlatformConfig platformConfig) {
        ZYAGAdPlatformAdapter adapter = null;

        ZYAGAdPlatform adPlatform = null;
        if(_adPlatforms.containsKey(platformConfig.platformId)) {
            adPlatform = _adPlatforms.get(platformConfig.platformId);
        }
        if(adPlatform != null) {
            // The adapter class is chosen per zone type, so one platform can supply different
            // adapters for banners, videos and the other types.
            Class classObj = adPlatform.getAdapterClass(platformConfig.zoneType);
            if(classObj != null) {
                try {
                    // Reflection needs a public no-argument constructor. Any exception, including
                    // a failed cast, is caught and gives null.
                    adapter = (ZYAGAdPlatformAdapter) classObj.getConstructor().newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                    adapter = null;
                }
                if(adapter != null) {
                    // The adapter receives its config only after a successful construction.
                    adapter.setConfig(platformConfig);
                }
            }
        }

        return adapter;
    }

    public ZYAGAdZone getAdZoneByName(String zoneName) {
        return _adZones.get(zoneName);
    }

    /**
     * Posts one ad event in the background. It does nothing before the first load, and it also
     * does nothing when the analytics URL is missing.
     */
    public void sendAnalyticsEvent(ZYAGAdPlatformConfig config, AnalyticsEventType eventType) {
        if(_globalConfig != null) {
            boolean useSelf = false;
            // useUmeng 0 or 1 leaves posting off, 2 or 3 turns it on, and any other value also
            // leaves it off.
            if (_globalConfig.useUmeng == 0) { useSelf = false; }
            else if (_globalConfig.useUmeng == 1) { useSelf = false; }
            else if (_globalConfig.useUmeng == 2) { useSelf = true; }
            else if (_globalConfig.useUmeng == 3) { useSelf = true; }

            if(useSelf) {
                String analyticsUrl = getAnalyticsUrl();
                // With no domainUrl in the active config, getAnalyticsUrl gives null and the event
                // is dropped.
                if(analyticsUrl != null && !analyticsUrl.isEmpty()) {
                    String zyKey = ZYParamOnline.getInstance().getTelnodexKey();

                    // Form fields: zone type value, platform id, event type value and the zone's
                    // position id, plus the same key, device, language, app version and device
                    // identifiers that the config request sends.
                    RequestBody formBody = new FormBody.Builder()
                            .add("zn", zyKey)
                            .add("ud", _deviceSymbol)
                            .add("lg", String.valueOf(_language))
                            .add("dv", String.valueOf(_device))
                            .add("pt", String.valueOf(config.zoneType.value))
                            .add("pf", String.valueOf(config.platformId))
                            .add("st", String.valueOf(eventType.value))
                            .add("si", getVersion())
                            .add("pd", String.valueOf(config.zonePosId))
                            .build();

                    Request request = new Request.Builder()
                            .url(analyticsUrl)
                            .post(formBody)
                            .build();

                    Call call = _client.newCall(request);
                    // Fire and forget: failures are ignored, and the response is closed at once so
                    // OkHttp can release the connection.
                    call.enqueue(new Callback() {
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
        }
    }

    /**
     * A second platform with the same typeId replaces the first. Register every platform before
     * loadDefaultConfig so their names resolve to ids.
     */
    public void registerPlatform(ZYAGAdPlatform platform) {
        String platformName = platform.analyticsName();
        String platformSDKVersion = platform.sdkVersion();

        ZYAGLogger.Log(String.format("平台：%s，SDK版本号：%s", platformName, platformSDKVersion));

        _adPlatforms.put(platform.typeId(), platform);
    }

    /**
     * domainUrl is used as a direct prefix, so it must end with a slash for the path to join
     * correctly.
     */
    private String getAnalyticsUrl() {
        if(_globalConfig != null && _globalConfig.domainUrl != null && !_globalConfig.domainUrl.isEmpty()) {
            return String.format("%sZYConvergeServer/app/v1/gp/GetPolymerizationInfo", _globalConfig.domainUrl);
        } else {
            return null;
        }
    }

    /**
     * Parses the bundled default config, then loads the saved local config if one is readable,
     * otherwise this default. If the content is null or not valid JSON, defaultGlobalConfig is
     * left unchanged and load receives the local config or that earlier default; with no default
     * config at all nothing is loaded.
     */
    public void loadDefaultConfig(String defaultConfigContent) {
        ZYAGGlobalConfig defaultConfig = null;

        if(defaultConfigContent != null) {
            JSONObject defaultConfigJsonData = null;
            try {
                defaultConfigJsonData = new JSONObject(defaultConfigContent);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(defaultConfigJsonData != null) {
                // Maps each registered platform's typeEnumName to its typeId. Only platforms
                // registered before this call can be resolved.
                HashMap<String, Integer> platformIdsMap = new HashMap<String, Integer>();
                for(ZYAGAdPlatform platform : _adPlatforms.values()) {
                    platformIdsMap.put(platform.typeEnumName(), platform.typeId());
                }

                defaultConfig = new ZYAGGlobalConfig();

                try {
                    // Missing or non-integer "config_version" gives 0, so any remote config with a
                    // positive version counts as newer.
                    defaultConfig.configVersion = defaultConfigJsonData.has("config_version") ? defaultConfigJsonData.getInt("config_version") : 0;
                } catch (JSONException e) {
                    e.printStackTrace();
                    defaultConfig.configVersion = 0;
                }

                try {
                    // Missing or non-integer "use_umeng" gives 3, which turns on self-hosted
                    // analytics in sendAnalyticsEvent.
                    defaultConfig.useUmeng = defaultConfigJsonData.has("use_umeng") ? defaultConfigJsonData.getInt("use_umeng") : 3;
                } catch (JSONException e) {
                    e.printStackTrace();
                    defaultConfig.useUmeng = 3;
                }

                // The map starts empty, so a config without "zone_configs" yields no zones, and
                // load then builds none.
                defaultConfig.zoneConfigs = new HashMap<String, ZYAGAdZoneConfig>();
                if(defaultConfigJsonData.has("zone_configs")) {
                    JSONArray zoneConfigsJsonDatas = null;
                    try {
                        zoneConfigsJsonDatas = defaultConfigJsonData.getJSONArray("zone_configs");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(zoneConfigsJsonDatas != null) {
                        for(int i = 0; i < zoneConfigsJsonDatas.length(); i++) {
                            JSONObject zoneConfigsJsonData = null;
                            try {
                                zoneConfigsJsonData = zoneConfigsJsonDatas.getJSONObject(i);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if(zoneConfigsJsonData != null) {
                                ZYAGAdZoneConfig zoneConfig = new ZYAGAdZoneConfig();

                                try {
                                    // Absent or non-boolean "use_default_configs" means false.
                                    zoneConfig.useDefaultConfigs = zoneConfigsJsonData.has("use_default_configs") && zoneConfigsJsonData.getBoolean("use_default_configs");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    zoneConfig.useDefaultConfigs = false;
                                }

                                try {
                                    zoneConfig.zoneName = zoneConfigsJsonData.has("zone_name") ? zoneConfigsJsonData.getString("zone_name") : null;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    // An unknown or missing "zone_type" string gives null, and
                                    // valueOfInt(0) also gives null. Such zones are stored here,
                                    // but load skips them.
                                    zoneConfig.zoneType = ZoneType.valueOfString(zoneConfigsJsonData.has("zone_type") ? zoneConfigsJsonData.getString("zone_type") : null);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    zoneConfig.zoneType = ZoneType.valueOfInt(0);
                                }

                                zoneConfig.platformConfigs = new ArrayList<ZYAGAdPlatformConfig>();
                                JSONArray platformConfigsJsonData = null;
                                try {
                                    // A missing "platform_confgs" key throws and leaves the array
                                    // null. The zone is then never put into zoneConfigs, because
                                    // that put sits inside the check below.
                                    platformConfigsJsonData = zoneConfigsJsonData.getJSONArray("platform_confgs");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                if(platformConfigsJsonData != null) {
                                    for(int j = 0; j < platformConfigsJsonData.length(); j++) {
                                        JSONObject platformConfigJsonData = null;
                                        try {
                                            platformConfigJsonData = platformConfigsJsonData.getJSONObject(j);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        if(platformConfigJsonData != null) {
                                            ZYAGAdPlatformConfig platformConfig = new ZYAGAdPlatformConfig();
                                            platformConfig.zoneName = zoneConfig.zoneName;
                                            try {
                                                // A platform name with no registered platform, or no
                                                // name at all, gives id 0, which
                                                // createPlatformAdapter will not find unless some
                                                // platform registers typeId 0.
                                                if(platformConfigJsonData.has("platform_id")) {
                                                    String platformId = platformConfigJsonData.getString("platform_id");
                                                    if(platformIdsMap.containsKey(platformId)) {
                                                        platformConfig.platformId = platformIdsMap.get(platformId);
                                                    } else {
                                                        platformConfig.platformId = 0;
                                                    }
                                                } else {
                                                    platformConfig.platformId = 0;
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                platformConfig.platformId = 0;
                                            }

                                            try {
                                                platformConfig.appId = platformConfigJsonData.has("app_id") ? platformConfigJsonData.getString("app_id") : null;
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            try {
                                                platformConfig.zoneId = platformConfigJsonData.has("zone_id") ? platformConfigJsonData.getString("zone_id") : null;
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            try {
                                                // "percentage" defaults to 50 when absent or not an
                                                // integer.
                                                platformConfig.percentage = platformConfigJsonData.has("percentage") ? platformConfigJsonData.getInt("percentage") : 50;
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                platformConfig.percentage = 50;
                                            }

                                            try {
                                                platformConfig.priority = platformConfigJsonData.has("priority") ? platformConfigJsonData.getInt("priority") : 0;
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            try {
                                                // A platform is enabled unless "enable" is present
                                                // and false. A non-boolean value also leaves it
                                                // enabled.
                                                platformConfig.enable = !platformConfigJsonData.has("enable") || platformConfigJsonData.getBoolean("enable");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                platformConfig.enable = true;
                                            }

                                            // Each platform entry carries its zone's type, which
                                            // createPlatformAdapter passes to getAdapterClass.
                                            platformConfig.zoneType = zoneConfig.zoneType;

                                            zoneConfig.platformConfigs.add(platformConfig);
                                        }
                                    }

                                    // Zones are keyed by name, so a later entry with the same
                                    // "zone_name" replaces an earlier one.
                                    defaultConfig.zoneConfigs.put(zoneConfig.zoneName, zoneConfig);
                                }
                            }
                        }
                    }
                }

                // Replaced only when the content parsed as a JSON object. Otherwise the previous
                // default, possibly null, stays.
                defaultGlobalConfig = defaultConfig;
            }
        }

        // The saved file wins over the bundled default as the config to load.
        ZYAGGlobalConfig localConfig = getLocalGlobalConfig();

        if(localConfig == null) {
            localConfig = defaultGlobalConfig;
        }

        // A readable local config is still not loaded when no default exists, because load walks
        // the default's zone names.
        if(defaultGlobalConfig != null) {
            load(localConfig);
        }
    }

    public ZYAGAdPlatform getPlatformById(int platformId) {
        return _adPlatforms.get(platformId);
    }

    public ZYAGGlobalConfig getGlobalConfig() {
        return _globalConfig;
    }

    /**
     * Reads the saved config. It returns null when there is no activity or file, and also when
     * reading, decryption, UTF-8 decoding, JSON parsing or decode fails.
     */
    public ZYAGGlobalConfig getLocalGlobalConfig() {
        ZYAGGlobalConfig config = null;

        String localConfigPath = getLocalConfigPath();

        if(localConfigPath != null && !localConfigPath.isEmpty()) {
            File localConfigFile = new File(localConfigPath);
            if(localConfigFile.exists()) {
                byte[] localConfigData = null;
                try {
                    localConfigData = readAllBytesFromFile(localConfigPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if(localConfigData != null) {
                    // The file holds the encrypted JSON written by refreshRemoteConfig, so it must
                    // go through decryptData before parsing.
                    byte[] decryptedData = ZYAGSecurity.decryptData(localConfigData);

                    if(decryptedData != null) {
                        String jsonStr = null;
                        try {
                            jsonStr = new String(decryptedData, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            return null;
                        }

                        if(jsonStr != null) {
                            JSONObject localConfigJsonData = null;
                            try {
                                localConfigJsonData = new JSONObject(jsonStr);
                            } catch (JSONException e) {
                                e.printStackTrace();

                                ZYAGLogger.LogError("config parse error : " + e.getLocalizedMessage());

                                return null;
                            }

                            if(localConfigJsonData != null) {
                                config = new ZYAGGlobalConfig();
                                try {
                                    config.decode(localConfigJsonData);
                                } catch (JSONException e) {
                                    e.printStackTrace();

                                    ZYAGLogger.LogError("config parse error : " + e.getLocalizedMessage());

                                    config = null;
                                }
                            }
                        }
                    }
                }
            }
        }

        return config;
    }

    /**
     * Zone kinds and their numeric values. The values set the bit positions in the refresh mask
     * and the "pt" analytics field.
     */
    public enum ZoneType {
        Banner(1),
        Interstitial(2),
        Video(3),
        Splash(4),
        Native(5);

        private final int value;

        private ZoneType(int valueType) {
            value = valueType;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Maps 1 to 5 to the matching type; any other number, 0 included, gives null.
         */
        public static ZoneType valueOfInt(int intValue) {
            ZoneType type = null;
            switch (intValue) {
                case 1: {
                    type = Banner;
                }
                break;
                case 2: {
                    type = Interstitial;
                }
                break;
                case 3: {
                    type = Video;
                }
                break;
                case 4: {
                    type = Splash;
                }
                break;
                case 5: {
                    type = Native;
                }
                break;
            }

            return type;
        }

        /**
         * Maps the config's "ZYAGAdZoneType…" names to types. Null or any other string gives null,
         * which the switch would not accept, hence the early return.
         */
        public static ZoneType valueOfString(String strValue) {
            ZoneType type = null;
            if(strValue == null) {
                return type;
            }
            switch (strValue) {
                case "ZYAGAdZoneTypeBanner": {
                    type = Banner;
                }
                break;
                case "ZYAGAdZoneTypeInterstitial": {
                    type = Interstitial;
                }
                break;
                case "ZYAGAdZoneTypeVideo": {
                    type = Video;
                }
                break;
                case "ZYAGAdZoneTypeSplash": {
                    type = Splash;
                }
                break;
                case "ZYAGAdZoneTypeNative": {
                    type = Native;
                }
                break;
            }

            return type;
        }
    }

    public enum ErrorType {
        Null, AdZoneIdEmpty, TimeOut, PlatformAdFailed, UnrecognizedPlatform
    }

    /**
     * The numeric values are sent as "st" in analytics posts.
     */
    public enum AnalyticsEventType {
        LoadAdSuccess(1),
        LoadAdFailed(2),
        AdDisplayed(3),
        AdClicked(4);

        private final int value;

        private AnalyticsEventType(int valueType) {
            value = valueType;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * Creates or overwrites the file with the full array; try-with-resources closes the stream
     * even when the write throws.
     */
    private void writeAllBytesToFile(String filePath, byte[] fileContent) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(filePath)) {
            fos.write(fileContent);
        }
    }

    /**
     * Sizes the buffer from available() and fills it with a single read, closing the stream
     * afterwards.
     */
    private byte[] readAllBytesFromFile(String filePath) throws IOException {
        try (FileInputStream fis = new FileInputStream(filePath)) {
            int length = fis.available();
            byte[] fileBytes = new byte[length];
            fis.read(fileBytes);

            return fileBytes;
        }
    }
}
