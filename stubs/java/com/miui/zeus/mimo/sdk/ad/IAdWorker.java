package com.miui.zeus.mimo.sdk.ad;

/**
 * Stand-in for the Xiaomi Mimo ad SDK: one ad slot in a container.
 */
public interface IAdWorker {
    void loadAndShow(String zoneId) throws Exception;
    void load(String zoneId) throws Exception;
    void show() throws Exception;
    boolean isReady() throws Exception;
    void recycle() throws Exception;
}
