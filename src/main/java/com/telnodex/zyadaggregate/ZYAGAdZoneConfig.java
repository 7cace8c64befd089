/*
 * One zone of the config: its name, its type, and the platform entries that ZYAGAdZone tries in
 * priority order.
 */
package com.telnodex.zyadaggregate;

import java.util.ArrayList;

public class ZYAGAdZoneConfig {
    public String zoneName;
    public ZYAdAggregate.ZoneType zoneType;
    public boolean useDefaultConfigs;
    public ArrayList<ZYAGAdPlatformConfig> platformConfigs;

    @Override
    public String toString() {
        return String.format("{zone_name:%s, zone_type:%s, use_default_configs:%b, platform_confgs:%s}", zoneName, zoneType, useDefaultConfigs, platformConfigs);
    }
}
