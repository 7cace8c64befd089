package com.telnodex.zyadaggregate;

/**
 * No platform has adapters for this zone type, so its loads fail with UnrecognizedPlatform.
 */
public class ZYAGAdZoneNative extends ZYAGAdZone {
}
