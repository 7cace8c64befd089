package com.telnodex.zyadaggregate;

/**
 * One platform entry of a zone: which platform serves the zone, with its ids and order.
 */
public class ZYAGAdPlatformConfig {
    public String zoneName;
    public ZYAdAggregate.ZoneType zoneType;
    public int platformId;
    public String appId;
    public String zoneId;
    public int zonePosId;
    public int percentage;
    /**
     * Zones try enabled platforms in ascending priority; equal priorities keep their config order,
     * since the sort is stable.
     */
    public int priority;
    public boolean enable;

    @Override
    public String toString() {
        return String.format("{zone:%s, platform:%d, app_id:%s, zone_id:%s, priority:%d, enable:%b}", zoneName, platformId, appId, zoneId, priority, enable);
    }
}
