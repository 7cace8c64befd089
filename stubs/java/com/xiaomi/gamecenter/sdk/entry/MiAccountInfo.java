package com.xiaomi.gamecenter.sdk.entry;

/**
 * Stand-in for the Xiaomi game-center SDK: the signed-in account (the callers read none of it).
 */
public class MiAccountInfo {
}
