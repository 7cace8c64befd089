/*
 * Keeps the config in memory once decode fills it from JSON. zoneConfigs maps each zone name to
 * its entries. Each entry copies its zone's name and type, so the entry alone is enough for
 * delegate callbacks and analytics.
 */
package com.telnodex.zyadaggregate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The aggregator's whole config: version, analytics switch, analytics domain and the zones by name.
 */
public class ZYAGGlobalConfig {
    public int configVersion;
    public int useUmeng;
    public String domainUrl;
    /**
     * Starts empty, so a lookup before decode finds no zone instead of failing on null.
     */
    public HashMap<String, ZYAGAdZoneConfig> zoneConfigs = new HashMap<String, ZYAGAdZoneConfig>();

    /**
     * Reads a saved or remote config. It has the keys of the default config file, except that
     * platform_id is the platform's numeric id. A zone without platform_confgs is left out, as in
     * loadDefaultConfig.
     */
    public void decode(JSONObject json) throws JSONException {
        // Missing top-level keys become 0, 3 and null.
        configVersion = json.optInt("config_version", 0);
        useUmeng = json.optInt("use_umeng", 3);
        domainUrl = json.optString("domain_url", null);
        // The map is replaced rather than cleared, so no zone from an earlier decode survives.
        zoneConfigs = new HashMap<String, ZYAGAdZoneConfig>();

        JSONArray zonesJson = json.optJSONArray("zone_configs");
        // Without zone_configs the loop never runs and the config holds no zones.
        for(int i = 0; zonesJson != null && i < zonesJson.length(); i++) {
            // An element that is not an object throws JSONException. That ends the decode with the
            // version fields already set and only part of the zones added.
            JSONObject zoneJson = zonesJson.getJSONObject(i);
            JSONArray platformsJson = zoneJson.optJSONArray("platform_confgs");
            if(platformsJson == null) {
                continue;
            }

            ZYAGAdZoneConfig zoneConfig = new ZYAGAdZoneConfig();
            zoneConfig.zoneName = zoneJson.optString("zone_name", null);
            zoneConfig.zoneType = ZYAdAggregate.ZoneType.valueOfString(zoneJson.optString("zone_type", null));
            zoneConfig.useDefaultConfigs = zoneJson.optBoolean("use_default_configs", false);
            zoneConfig.platformConfigs = new ArrayList<ZYAGAdPlatformConfig>();

            for(int j = 0; j < platformsJson.length(); j++) {
                JSONObject platformJson = platformsJson.getJSONObject(j);
                ZYAGAdPlatformConfig platformConfig = new ZYAGAdPlatformConfig();
                platformConfig.zoneName = zoneConfig.zoneName;
                platformConfig.zoneType = zoneConfig.zoneType;
                platformConfig.platformId = platformJson.optInt("platform_id", 0);
                platformConfig.appId = platformJson.optString("app_id", null);
                platformConfig.zoneId = platformJson.optString("zone_id", null);
                platformConfig.zonePosId = platformJson.optInt("zone_pos_id", 0);
                // Defaults for an entry that leaves out these keys: percentage 50, priority 0, and
                // enabled. Such an entry sorts ahead of any entry with a positive priority.
                platformConfig.percentage = platformJson.optInt("percentage", 50);
                platformConfig.priority = platformJson.optInt("priority", 0);
                platformConfig.enable = platformJson.optBoolean("enable", true);
                zoneConfig.platformConfigs.add(platformConfig);
            }

            // When two zones share a zone_name, the later one replaces the earlier. A missing name
            // becomes a null key, which HashMap accepts.
            zoneConfigs.put(zoneConfig.zoneName, zoneConfig);
        }
    }

    @Override
    public String toString() {
        // Zones print in the HashMap's iteration order, not in file order.
        return String.format("{config_version:%d, use_umeng:%d, domain_url:%s, zone_configs:%s}", configVersion, useUmeng, domainUrl, zoneConfigs.values());
    }
}
