package com.xiaomi.gamecenter.sdk;

/**
 * Stand-in for the Xiaomi game-center SDK: billing result callback (0 = paid).
 */
public interface OnPayProcessListener {
    void finishPayProcess(int code);
}
